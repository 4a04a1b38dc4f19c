/*
 * Gives screens one LiveData list of products, taken from the DAO once when the model is built,
 * and queues every write on BaseDatosLocal.EJECUTOR so none runs on the calling thread.
 */
package com.dam.listacompra;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

/** Da a las pantallas la lista de productos y escribe en la base de datos en segundo plano. */
public class ProductoViewModel extends AndroidViewModel {

    private final ProductoDao dao;
    private final LiveData<List<Producto>> productos;

    public ProductoViewModel(@NonNull Application application) {
        super(application);
        dao = BaseDatosLocal.getInstancia(application).productoDao();
        productos = dao.obtenerTodos();
    }

    public LiveData<List<Producto>> getProductos() {
        return productos;
    }

    /**
     * Returns before the row is written; callers see the change only through the LiveData list
     * once the queued task has run.
     */
    public void insertar(Producto producto) {
        BaseDatosLocal.EJECUTOR.execute(() -> dao.insertar(producto));
    }

    public void actualizar(Producto producto) {
        BaseDatosLocal.EJECUTOR.execute(() -> dao.actualizar(producto));
    }

    public void eliminarPorId(int id) {
        BaseDatosLocal.EJECUTOR.execute(() -> dao.eliminarPorId(id));
    }

    public void eliminarComprados() {
        BaseDatosLocal.EJECUTOR.execute(dao::eliminarComprados);
    }
}
