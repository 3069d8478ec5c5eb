// Stand-in for the maker's ladder validation: the ladder rows to check and, after the check, its result.
package kd.scm.soucore.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class LadderPriceValidateInfo {
    private String taxType;
    private DynamicObjectCollection ladderSubentry;
    /** The material row the ladder rows belong to, -1 when they stand alone. */
    private int parentRowIndex = -1;
    /** "sou": the buyer's ladder (prices may be left empty); any other source needs a price on every row. */
    private String validateSource;
    private boolean success = true;
    private final Set<String> message = new LinkedHashSet<>();

    public static Builder builder() {
        return new Builder();
    }

    public String getTaxType() {
        return taxType;
    }

    public DynamicObjectCollection getLadderSubentry() {
        return ladderSubentry;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public String getValidateSource() {
        return validateSource;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Set<String> getMessage() {
        return message;
    }

    public static class Builder {
        private final LadderPriceValidateInfo info = new LadderPriceValidateInfo();

        public Builder taxType(String taxType) {
            info.taxType = taxType;
            return this;
        }

        public Builder ladderSubentry(DynamicObjectCollection ladderSubentry) {
            info.ladderSubentry = ladderSubentry;
            return this;
        }

        public Builder parentRowIndex(int parentRowIndex) {
            info.parentRowIndex = parentRowIndex;
            return this;
        }

        public Builder validateSource(String validateSource) {
            info.validateSource = validateSource;
            return this;
        }

        public LadderPriceValidateInfo build() {
            return info;
        }
    }
}
