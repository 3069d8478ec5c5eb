// Stand-in for the maker's calculation constants.
package kd.scm.common.constant;

import java.math.BigDecimal;

public class CalConstant {
    public static final BigDecimal BIGDECIMAL_ONE = BigDecimal.ONE;
    public static final BigDecimal BIGDECIMAL_ONEHUNDRED = new BigDecimal(100);
}
