/*
 * Lists the six fuel kinds, each with a one-letter code, display-name and icon resources, a feed
 * label, a price unit and a category shared by each base fuel and its special version. toString
 * returns the label, so string concatenation yields the feed name. getMissingFuels and
 * getDefaultOrder work on arrays of these values for ordering fuel lists.
 */
package it.belneza.generic.data;

import it.belneza.gpl.R;

import java.util.Arrays;
import java.util.List;

public enum FuelType {
    Benzina('b', R.string.fuel_benzina, R.drawable.ic_action_fuel_b, "benzina", "è/l", "benzina"),
    Diesel('d', R.string.fuel_diesel, R.drawable.ic_action_fuel_d, "diesel", "è/l", "diesel"),
    /**
     * The special variants share the category of their base fuel, so code grouping by category
     * puts them together.
     */
    BenzinaSpeciale('c', R.string.fuel_benzina_speciale, R.drawable.ic_action_fuel_bs, "benzinasp", "è/l", "benzina"),
    DieselSpeciale('e', R.string.fuel_diesel_speciale, R.drawable.ic_action_fuel_ds, "dieselsp", "è/l", "diesel"),
    GPL('g', R.string.fuel_gpl, R.drawable.ic_action_fuel_g, "gpl", "è/l", "gpl"),
    Metano('m', R.string.fuel_metano, R.drawable.ic_action_fuel_m, "metano", "è/kg", "metano");

    private final char code;
    private final int nameRes;
    private final int iconRes;
    private final String label;
    public final String unit;
    public final String category;

    FuelType(char code, int nameRes, int iconRes, String label, String unit, String category) {
        this.code = code;
        this.nameRes = nameRes;
        this.iconRes = iconRes;
        this.label = label;
        this.unit = unit;
        this.category = category;
    }

    /**
     * Expects distinct entries, since the result size is 6 minus the input length. Absent fuels
     * come out in fixed order, e.g. {Diesel, GPL} gives {Benzina, BenzinaSpeciale, DieselSpeciale,
     * Metano}.
     */
    public static FuelType[] getMissingFuels(FuelType[] in) {
        FuelType[] out = new FuelType[6 - in.length];
        List<FuelType> inlist = Arrays.asList(in);
        int i = 0;
        if (!inlist.contains(Benzina)) {
            out[i++] = Benzina;
        }
        if (!inlist.contains(BenzinaSpeciale)) {
            out[i++] = BenzinaSpeciale;
        }
        if (!inlist.contains(Diesel))
            out[i++] = Diesel;
        if (!inlist.contains(DieselSpeciale)) {
            out[i++] = DieselSpeciale;
        }
        if (!inlist.contains(GPL)) {
            out[i++] = GPL;
        }
        if (!inlist.contains(Metano)) {
            out[i++] = Metano;
        }
        return out;
    }

    /**
     * A new array on each call, so callers may reorder it freely.
     */
    public static FuelType[] getDefaultOrder() {
        return new FuelType[]{Benzina, Diesel, GPL, Metano, BenzinaSpeciale, DieselSpeciale};
    }

    public int getNameResId() {
        return nameRes;
    }

    @Override
    public String toString() {
        return label;
    }
}
