// Stand-in for the maker's bid helpers: the quotes of a bid bill as price data per material line.
package kd.scm.soucore.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.soucore.entity.SubjectMatterPriceInfo;

public class BidInfoHelper {

    /**
     * One price info per quoentry row of the bid bill, keyed to its material line by materialrowid (rows without
     * one are left out): quoteprice, quotetaxprice, quotaxrate, quoteamount and the bill's taxtype.
     */
    public static List<SubjectMatterPriceInfo> convertToSubjectMatterPriceInfoByQuoBidBill(DynamicObject bidBill) {
        List<SubjectMatterPriceInfo> infos = new ArrayList<>();
        String taxType = bidBill.getString("taxtype");
        for (DynamicObject quote : bidBill.getDynamicObjectCollection("quoentry")) {
            if (StringUtils.isBlank(quote.getString("materialrowid"))) {
                continue;
            }
            infos.add(SubjectMatterPriceInfo.builder()
                    .subjectId(quote.getLong("materialrowid"))
                    .price(quote.getBigDecimal("quoteprice"))
                    .taxPrice(quote.getBigDecimal("quotetaxprice"))
                    .taxRate(quote.getBigDecimal("quotaxrate"))
                    .amount(quote.getBigDecimal("quoteamount"))
                    .taxType(taxType)
                    .build());
        }
        return infos;
    }
}
