// Stand-in for the host platform (kd.bos): a user's currency format settings (a number format with a symbol).
package kd.bos.entity.format;

public class CurrencyFormat extends NumberFormat {

    private String currencySymbols = "";

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols == null ? "" : currencySymbols;
    }
}
