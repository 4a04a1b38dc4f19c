package com.dam.listacompra;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ProductoDao {

    // Devolver LiveData hace que la lista se actualice sola en la UI cuando cambia la tabla.
    @Query("SELECT * FROM productos ORDER BY comprado ASC, id DESC")
    LiveData<List<Producto>> obtenerTodos();

    /**
     * Returns null when no row has this id. It blocks, so it must run off the main thread.
     */
    @Query("SELECT * FROM productos WHERE id = :id")
    Producto obtenerPorId(int id);

    @Insert
    void insertar(Producto producto);

    @Update
    void actualizar(Producto producto);

    /**
     * An unknown id deletes nothing.
     */
    @Query("DELETE FROM productos WHERE id = :id")
    void eliminarPorId(int id);

    /**
     * Room stores the boolean as 1 for true.
     */
    @Query("DELETE FROM productos WHERE comprado = 1")
    void eliminarComprados();
}
