/*
 * Holds one shopping-list item as a Room row in table productos: name, brand, price, quantity and
 * category are fixed by the constructor, while the generated id and the bought flag can change
 * later through their setters.
 */
package com.dam.listacompra;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** Un producto de la lista de la compra (tabla "productos"). */
@Entity(tableName = "productos")
public class Producto {

    /**
     * The constructor leaves id at 0, which Room's autoGenerate treats as unset and replaces with
     * a new key on insert; a nonzero id is inserted as given.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    @NonNull
    private final String nombre;
    @NonNull
    private final String marca;
    private final double precio;
    private final int cantidad;
    @NonNull
    private final String categoria;
    /**
     * Not final, unlike the other data fields, so the bought state can be flipped with setComprado
     * after construction.
     */
    private boolean comprado;

    public Producto(@NonNull String nombre, @NonNull String marca, double precio, int cantidad,
                    @NonNull String categoria, boolean comprado) {
        this.nombre = nombre;
        this.marca = marca;
        this.precio = precio;
        this.cantidad = cantidad;
        this.categoria = categoria;
        this.comprado = comprado;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @NonNull
    public String getNombre() {
        return nombre;
    }

    @NonNull
    public String getMarca() {
        return marca;
    }

    public double getPrecio() {
        return precio;
    }

    public int getCantidad() {
        return cantidad;
    }

    @NonNull
    public String getCategoria() {
        return categoria;
    }

    public boolean isComprado() {
        return comprado;
    }

    public void setComprado(boolean comprado) {
        this.comprado = comprado;
    }
}
