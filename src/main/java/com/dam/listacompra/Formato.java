package com.dam.listacompra;

import java.text.NumberFormat;
import java.util.Locale;

/** Utilidades de formato compartidas por varias pantallas. */
public final class Formato {

    /**
     * A fixed locale makes output independent of the device, for example decimal(1.5) gives
     * "1,50".
     */
    private static final Locale ESPANA = Locale.forLanguageTag("es-ES");

    private Formato() {
        // Clase de utilidades: no se instancia.
    }

    /** Formatea un importe como moneda (EUR) con el locale espanol. */
    public static String moneda(double importe) {
        return NumberFormat.getCurrencyInstance(ESPANA).format(importe);
    }

    /** Formatea un importe como numero decimal con dos cifras despues de la coma. */
    public static String decimal(double valor) {
        return String.format(ESPANA, "%.2f", valor);
    }
}
