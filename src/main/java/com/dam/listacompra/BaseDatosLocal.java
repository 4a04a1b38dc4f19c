/*
 * Room database holding the Producto table, reached through a lazily built singleton, plus a
 * shared two-thread executor that callers use to run DAO work off the main thread.
 */
package com.dam.listacompra;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Database(entities = {Producto.class}, version = 1, exportSchema = false)
public abstract class BaseDatosLocal extends RoomDatabase {

    public abstract ProductoDao productoDao();

    private static volatile BaseDatosLocal instancia;

    // Hilos en segundo plano para las operaciones de base de datos.
    public static final ExecutorService EJECUTOR = Executors.newFixedThreadPool(2);

    public static BaseDatosLocal getInstancia(Context contexto) {
        if (instancia == null) {
            synchronized (BaseDatosLocal.class) {
                // Second check inside the lock stops two threads that both saw null from building
                // two databases; volatile lets the unlocked first check see a fully published
                // instance.
                if (instancia == null) {
                    instancia = Room.databaseBuilder(contexto.getApplicationContext(),
                            BaseDatosLocal.class, "lista_compra_db").build();
                }
            }
        }
        return instancia;
    }
}
