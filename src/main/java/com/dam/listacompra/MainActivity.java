/*
 * Main shopping-list screen: it observes the view model's product list, hands it to
 * ProductoAdapter and recomputes a summary of bought items and pending cost on every change.
 * Tapping a row opens EditarProductoActivity with the product id, the FAB opens it without one,
 * and checkbox changes are written back as an updated copy. Swiping a row deletes it with a
 * Snackbar undo that reinserts the same object, and a menu item deletes every bought product after
 * a confirmation dialog.
 */
package com.dam.listacompra;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class MainActivity extends AppCompatActivity implements ProductoAdapter.OnProductoListener {

    private ProductoViewModel viewModel;
    private ProductoAdapter adapter;
    private TextView txtResumen;
    private TextView txtVacio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        txtResumen = findViewById(R.id.txtResumen);
        txtVacio = findViewById(R.id.txtVacio);
        RecyclerView recycler = findViewById(R.id.recyclerProductos);
        FloatingActionButton fab = findViewById(R.id.fabAnadir);

        viewModel = new ViewModelProvider(this).get(ProductoViewModel.class);
        adapter = new ProductoAdapter(this);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        activarBorradoPorDeslizamiento(recycler);

        // Crear: abre la pantalla de edicion sin id (alta de producto nuevo)
        fab.setOnClickListener(v -> startActivity(
                new Intent(MainActivity.this, EditarProductoActivity.class)));

        // Leer: cualquier cambio en la BD actualiza la lista automaticamente
        viewModel.getProductos().observe(this, this::mostrarProductos);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.accionBorrarComprados) {
            confirmarBorradoDeComprados();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---- Callbacks del adaptador ---------------------------------------

    @Override
    public void onProductoClick(Producto producto) {
        Intent intent = new Intent(this, EditarProductoActivity.class);
        // Passing the id switches EditarProductoActivity into edit mode; that screen reloads the
        // row itself rather than receiving the object.
        intent.putExtra(EditarProductoActivity.EXTRA_ID, producto.getId());
        startActivity(intent);
    }

    @Override
    public void onCompradoChange(Producto producto, boolean comprado) {
        // A new object is built instead of changing the adapter's item, so the diff between the
        // old and the reloaded list still sees the comprado change and rebinds the row; copying
        // the id makes the update target the existing row.
        Producto actualizado = new Producto(producto.getNombre(), producto.getMarca(),
                producto.getPrecio(), producto.getCantidad(), producto.getCategoria(), comprado);
        actualizado.setId(producto.getId());
        viewModel.actualizar(actualizado);
    }

    // ---- Apoyo ---------------------------------------------------------

    private void mostrarProductos(List<Producto> productos) {
        adapter.submitList(productos);
        // The empty-state text is visible only when the list has no products.
        txtVacio.setVisibility(productos.isEmpty() ? View.VISIBLE : View.GONE);

        int comprados = 0;
        double pendiente = 0;
        // Bought items are only counted; pending sums price times quantity of the rest, e.g. 2 ×
        // 1.50 plus 1 × 3.00 gives 6.00, formatted as currency by Formato.moneda.
        for (Producto producto : productos) {
            if (producto.isComprado()) {
                comprados++;
            } else {
                pendiente += producto.getPrecio() * producto.getCantidad();
            }
        }
        // The resumen string receives the bought count, the total count and the pending amount, in
        // that order.
        txtResumen.setText(getString(R.string.resumen, comprados, productos.size(),
                Formato.moneda(pendiente)));
    }

    /** Borrado con un gesto: el producto desaparece y se puede deshacer desde el Snackbar. */
    private void activarBorradoPorDeslizamiento(RecyclerView recycler) {
        // Drag flags of 0 disable reordering; a swipe in either direction deletes.
        ItemTouchHelper.SimpleCallback deslizar = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder origen,
                                  @NonNull RecyclerView.ViewHolder destino) {
                // No move is ever accepted.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direccion) {
                // The position can be NO_POSITION if the list changed while the swipe was in
                // progress.
                int posicion = holder.getBindingAdapterPosition();
                if (posicion == RecyclerView.NO_POSITION) {
                    return; // La fila ya no esta en el adaptador
                }
                // The item is fetched before deletion so the Snackbar action can keep a reference
                // to it.
                Producto producto = adapter.obtenerProducto(posicion);
                // The adapter is not edited directly; the row disappears when the observed list
                // arrives without it.
                viewModel.eliminarPorId(producto.getId());

                // Undo passes the very object that was deleted back to insertar.
                Snackbar.make(recycler, R.string.producto_eliminado, Snackbar.LENGTH_LONG)
                        .setAction(R.string.deshacer, v -> viewModel.insertar(producto))
                        .show();
            }
        };
        new ItemTouchHelper(deslizar).attachToRecyclerView(recycler);
    }

    private void confirmarBorradoDeComprados() {
        // Only the positive button deletes; the negative button has a null listener, so it just
        // dismisses the dialog.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.borrar_comprados)
                .setMessage(R.string.confirmar_borrar_mensaje)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.borrar, (dialogo, which) -> viewModel.eliminarComprados())
                .show();
    }
}
