// Stand-in for the host platform (kd.bos): makes java.text formats from a user's format settings.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;

public abstract class FormatFactory {

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory() {
            @Override
            public Format getFormat(FormatObject fobj) {
                NumberFormat nf = type == FormatTypes.Currency ? fobj.getCurrencyFormat() : fobj.getNumberFormat();
                String prefix = type == FormatTypes.Currency ? fobj.getCurrencyFormat().getCurrencySymbols() : "";
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator(nf.getDecimalSymbol().charAt(0));
                boolean grouping = nf.getGroupingSymbol() != null && !nf.getGroupingSymbol().isEmpty();
                if (grouping) {
                    symbols.setGroupingSeparator(nf.getGroupingSymbol().charAt(0));
                }
                DecimalFormat df = new DecimalFormat("#,##0", symbols);
                df.setGroupingUsed(grouping);
                df.setMinimumFractionDigits(nf.getMinimumFractionDigits());
                df.setMaximumFractionDigits(nf.getMinimumFractionDigits() > 0 ? nf.getMinimumFractionDigits() : 10);
                df.setPositivePrefix(prefix);
                df.setNegativePrefix(prefix + "-");
                return df;
            }
        };
    }

    public abstract Format getFormat(FormatObject fobj);
}
