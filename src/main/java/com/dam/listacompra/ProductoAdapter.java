/*
 * RecyclerView adapter for Producto rows built on ListAdapter: submitted lists are diffed with
 * DIFF, matching items by id and rebinding only when a displayed field changed. Each bound row
 * shows the name (struck through when bought), a detail line, the line total and a checkbox. Row
 * taps and checkbox toggles are forwarded to the OnProductoListener given at construction, which
 * owns any change to the data.
 */
package com.dam.listacompra;

import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Adaptador de la lista. ListAdapter calcula solo que filas han cambiado (DiffUtil). */
public class ProductoAdapter extends ListAdapter<Producto, ProductoAdapter.ProductoViewHolder> {

    /** Callbacks hacia la Activity: el adaptador no conoce la UI de destino. */
    public interface OnProductoListener {
        /**
         * Receives the product bound to the tapped row.
         */
        void onProductoClick(Producto producto);
        /**
         * Receives the product as it was bound plus the new checkbox state; the adapter never
         * modifies the product itself.
         */
        void onCompradoChange(Producto producto, boolean comprado);
    }

    private static final DiffUtil.ItemCallback<Producto> DIFF = new DiffUtil.ItemCallback<Producto>() {
        @Override
        public boolean areItemsTheSame(@NonNull Producto antiguo, @NonNull Producto nuevo) {
            // Identity is the database id alone, so an edited product stays the same row and is
            // animated as a change rather than a removal plus an insertion.
            return antiguo.getId() == nuevo.getId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull Producto antiguo, @NonNull Producto nuevo) {
            // Every field the row displays is compared; Objects.equals tolerates null strings, and
            // prices are compared with Double.compare instead of ==.
            return Objects.equals(antiguo.getNombre(), nuevo.getNombre())
                    && Objects.equals(antiguo.getMarca(), nuevo.getMarca())
                    && Objects.equals(antiguo.getCategoria(), nuevo.getCategoria())
                    && Double.compare(antiguo.getPrecio(), nuevo.getPrecio()) == 0
                    && antiguo.getCantidad() == nuevo.getCantidad()
                    && antiguo.isComprado() == nuevo.isComprado();
        }
    };

    private final OnProductoListener listener;

    public ProductoAdapter(OnProductoListener listener) {
        super(DIFF);
        this.listener = listener;
    }

    /** Devuelve el producto de una posicion (lo usa el gesto de borrado). */
    public Producto obtenerProducto(int posicion) {
        // The position must be valid in the current list, since getItem throws for an out-of-range
        // index.
        return getItem(posicion);
    }

    @NonNull
    @Override
    public ProductoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent only
        // supplies layout params.
        View vista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_producto, parent, false);
        return new ProductoViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductoViewHolder holder, int posicion) {
        Producto producto = getItem(posicion);

        holder.txtNombre.setText(producto.getNombre());
        // Tachado si esta comprado; se quita en los ViewHolder reciclados que no lo estan
        if (producto.isComprado()) {
            holder.txtNombre.setPaintFlags(
                    holder.txtNombre.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.txtNombre.setPaintFlags(
                    holder.txtNombre.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Linea de detalle: marca, categoria y, si hay varias unidades, la cantidad
        List<String> partes = new ArrayList<>();
        // isEmpty is called directly, so marca and categoria must not be null.
        if (!producto.getMarca().isEmpty()) {
            partes.add(producto.getMarca());
        }
        if (!producto.getCategoria().isEmpty()) {
            partes.add(producto.getCategoria());
        }
        // The quantity appears only above 1, so a single unit adds nothing to the detail line.
        if (producto.getCantidad() > 1) {
            partes.add(holder.itemView.getContext()
                    .getString(R.string.unidades, producto.getCantidad()));
        }
        // Parts are joined with " · ", e.g. a brand and a category give "brand · category"; with
        // no parts the line is hidden entirely.
        holder.txtDetalle.setText(TextUtils.join(" · ", partes));
        holder.txtDetalle.setVisibility(partes.isEmpty() ? View.GONE : View.VISIBLE);

        // Importe = precio unitario x cantidad; sin precio no se muestra nada
        double total = producto.getPrecio() * producto.getCantidad();
        // A total of 0 shows nothing; e.g. 1.25 × 4 = 5.0 is shown as currency.
        holder.txtPrecio.setText(total > 0 ? Formato.moneda(total) : "");

        // The old listener is removed before setChecked, so restoring the state of a recycled
        // holder does not report a change for the product it showed before.
        holder.chkComprado.setOnCheckedChangeListener(null);
        holder.chkComprado.setChecked(producto.isComprado());
        // The lambda captures this bind's producto, so a toggle always reports the item currently
        // shown in the row.
        holder.chkComprado.setOnCheckedChangeListener(
                (boton, marcado) -> listener.onCompradoChange(producto, marcado));
        holder.itemView.setOnClickListener(v -> listener.onProductoClick(producto));
    }

    /**
     * Holds the row's child views, looked up once when the view is created rather than on every
     * bind.
     */
    static class ProductoViewHolder extends RecyclerView.ViewHolder {
        final CheckBox chkComprado;
        final TextView txtNombre;
        final TextView txtDetalle;
        final TextView txtPrecio;

        ProductoViewHolder(@NonNull View vista) {
            super(vista);
            chkComprado = vista.findViewById(R.id.chkComprado);
            txtNombre = vista.findViewById(R.id.txtNombre);
            txtDetalle = vista.findViewById(R.id.txtDetalle);
            txtPrecio = vista.findViewById(R.id.txtPrecio);
        }
    }
}
