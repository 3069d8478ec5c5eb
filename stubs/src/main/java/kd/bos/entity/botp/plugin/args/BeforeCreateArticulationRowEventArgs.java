// Stand-in for the host platform's write-back event: the source rows a target row is linked to.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.entity.botp.runtime.BFRowId;

public class BeforeCreateArticulationRowEventArgs {
    private final List<BFRowId> linkRows;

    public BeforeCreateArticulationRowEventArgs(List<BFRowId> linkRows) {
        this.linkRows = linkRows;
    }

    public List<BFRowId> getLinkRows() {
        return linkRows;
    }
}
