/*
 * Scheduled job that upgrades linked contract data in batches through
 * ISouCompareContactQtyUpgradeService. The service first reports the number of batches. Each
 * processBatch call takes the last compare id handled and returns the next one, so batches must
 * run in order. Progress is reported before each batch, and a success flag is sent as custom data
 * at the end.
 */
package kd.scm.sou.formplugin.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.scm.sou.service.ISouCompareContactQtyUpgradeService;
import kd.scm.sou.servicehelper.ServiceFactory;

public class SouContactUpgradeTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(SouContactUpgradeTask.class);

	@Override
	public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
		feedbackProgress(0, ResManager.loadKDString("正在执行关联合同数据升级。", "SouContactUpgradeTask_1", "scm-sou-formplugin"),
				null);
		ISouCompareContactQtyUpgradeService service = (ISouCompareContactQtyUpgradeService) ServiceFactory.getService(ISouCompareContactQtyUpgradeService.class);
		int batchCount = service.calculateBatchCount();
		if (batchCount > 0) {
			// Starting from 0 makes the first batch begin before any compare id.
			long lastCompareId = 0;
			for (int i = 0; i < batchCount; i++) {
				String desc = String.format(ResManager.loadKDString("开始进行第 %1$s / %2$s 批次升级。",
						"SouContactUpgradeTask_2", "scm-sou-formplugin"), (i + 1), batchCount);
				// Integer percent of batches already done: with 4 batches, index 2 reports 100 × 2
				// / 4 = 50, so the last batch reports below 100.
				int progress = 100 * i / batchCount;
				feedbackProgress(progress, desc, null);
				if (this.isStop()) {
					this.stop();
				}
				lastCompareId = service.processBatch(lastCompareId);
			}
		}
		// Success is reported whether or not any batch ran, including when the count is zero.
		HashMap<String, Object> result = new HashMap<>();
		result.put("success", "true");
		this.feedbackCustomdata(result);
	}
}
