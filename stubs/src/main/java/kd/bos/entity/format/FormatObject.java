// Stand-in for the host platform (kd.bos): a user's format settings (number and currency).
package kd.bos.entity.format;

public class FormatObject {

    private final NumberFormat numberFormat = new NumberFormat();
    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }
}
