// Stand-in of the Kingdee platform (kd.bos): a decimal value of a print data row.
package kd.bos.print.core.data.field;

import java.math.BigDecimal;

public class DecimalField extends Field {

    private final BigDecimal value;

    public DecimalField(BigDecimal value) {
        this.value = value;
    }

    @Override
    public BigDecimal getValue() {
        return value;
    }
}
