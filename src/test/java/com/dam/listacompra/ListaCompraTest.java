/*
 * Drives the app through Robolectric: each test starts MainActivity, taps views to open
 * EditarProductoActivity, fills its five fields and then checks the main list by reading every
 * RecyclerView row as a short string. Database writes run on BaseDatosLocal.EJECUTOR, so checks go
 * through esperar, which drains that executor and the main looper in turns until the condition
 * holds or 100 tries fail. Robolectric does not start the edit screen by itself: abrirSiguiente
 * takes the intent that MainActivity recorded and builds the activity from it. After each test the
 * tables are cleared and the database singleton is reset through reflection.
 */
package com.dam.listacompra;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs each job from MainActivity, as a user does; the README names this test as the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ListaCompraTest {

    /**
     * The order is the one rellenar and campos use, so values passed to guardar, anadir and
     * rellenar go name, brand, price, quantity, category.
     */
    private static final int[] CAMPOS = {R.id.inputNombre, R.id.inputMarca, R.id.inputPrecio,
            R.id.inputCantidad, R.id.inputCategoria};

    private MainActivity main;

    @Before
    public void arrancar() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // list is laid out and findViewHolderForAdapterPosition can find rows.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void vaciarBaseDatos() throws Exception {
        // The singleton and the database outlive the test: the next test starts with an empty one.
        BaseDatosLocal baseDatos = BaseDatosLocal.getInstancia(main);
        // Room refuses clearAllTables on the main thread, so it runs on the executor and get()
        // blocks until it ends, rethrowing any failure.
        BaseDatosLocal.EJECUTOR.submit(baseDatos::clearAllTables).get();
        baseDatos.close();
        // Closing first and then nulling the static instancia makes the next getInstancia open a
        // fresh database instead of reusing the closed one.
        Field campo = BaseDatosLocal.class.getDeclaredField("instancia");
        campo.setAccessible(true);
        campo.set(null, null);
    }

    @Test
    public void arranqueMuestraResumenYListaVacia() throws Exception {
        esperar(() -> texto(R.id.txtResumen).equals("0 de 0 comprados · Pendiente: 0,00 €"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtVacio).getVisibility());
    }

    @Test
    public void anadirGuardaYMuestraElProducto() throws Exception {
        EditarProductoActivity alta = abrirAlta();
        assertEquals("Nuevo producto", alta.getTitle().toString());
        assertEquals(View.GONE, alta.findViewById(R.id.btnEliminar).getVisibility());
        // 1,25 × 2 gives the 2,50 € shown both in the row and as the pending total.
        assertTrue(guardar(alta, "Leche", "Pascual", "1,25", "2", "Lácteos"));
        esperarFilas("Leche; Pascual · Lácteos · 2 unidades; 2,50 €");
        assertEquals("0 de 1 comprados · Pendiente: 2,50 €", texto(R.id.txtResumen));
        assertEquals(View.GONE, main.findViewById(R.id.txtVacio).getVisibility());
    }

    @Test
    public void camposNoValidosMuestranErrorYNoGuardan() throws Exception {
        EditarProductoActivity alta = abrirAlta();
        // An empty name is the failing field here, so the screen stays open and the error sits on
        // inputNombre.
        assertFalse(guardar(alta, "", "", "1", "1", ""));
        assertNotNull(((EditText) alta.findViewById(R.id.inputNombre)).getError());
        assertFalse(guardar(alta, "Pan", "", "abc", "1", ""));
        assertNotNull(((EditText) alta.findViewById(R.id.inputPrecio)).getError());
        assertFalse(guardar(alta, "Pan", "", "1", "x", ""));
        assertNotNull(((EditText) alta.findViewById(R.id.inputCantidad)).getError());
        // An empty price saves 0 and a quantity of 0 saves 1.
        assertTrue(guardar(alta, "Pan", "", "", "0", ""));
        // A zero amount leaves the price text empty, and with no brand or category the detail is
        // hidden, so both parts read empty.
        esperarFilas("Pan; ; ");
    }

    @Test
    public void editarRellenaCamposYConservaComprado() throws Exception {
        anadir("Leche", "Pascual", "1,25", "2", "Lácteos");
        esperarFilas("Leche; Pascual · Lácteos · 2 unidades; 2,50 €");
        // Ticking the box marks the product bought; the row then shows ticked and struck through.
        fila(0).findViewById(R.id.chkComprado).performClick();
        esperarFilas("[x] ~Leche; Pascual · Lácteos · 2 unidades; 2,50 €");
        EditarProductoActivity edicion = abrirFila(0);
        assertEquals("Editar producto", edicion.getTitle().toString());
        // The edit screen may fill its fields only after a database read, so the test waits for
        // the price before comparing all five.
        esperar(() -> campo(edicion, R.id.inputPrecio).equals("1,25"));
        assertEquals(Arrays.asList("Leche", "Pascual", "1,25", "2", "Lácteos"), campos(edicion));
        assertTrue(guardar(edicion, "Leche entera", "Pascual", "1,25", "3", "Lácteos"));
        // The bought mark survives the edit and the amount follows the new quantity: 1,25 × 3 =
        // 3,75.
        esperarFilas("[x] ~Leche entera; Pascual · Lácteos · 3 unidades; 3,75 €");
    }

    @Test
    public void eliminarDesdeEdicionBorraElProducto() throws Exception {
        anadir("Pan", "", "1", "1", "");
        esperarFilas("Pan; ; 1,00 €");
        EditarProductoActivity edicion = abrirFila(0);
        View eliminar = edicion.findViewById(R.id.btnEliminar);
        assertEquals(View.VISIBLE, eliminar.getVisibility());
        eliminar.performClick();
        // The screen finishes at once, while the delete itself runs later on the executor, hence
        // the wait for an empty list.
        assertTrue(edicion.isFinishing());
        esperarFilas();
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtVacio).getVisibility());
    }

    @Test
    public void marcarCompradoTachaOrdenaYResume() throws Exception {
        anadir("Pan", "", "1", "1", "");
        anadir("Agua", "", "0,50", "6", "");
        esperarFilas("Agua; 6 unidades; 3,00 €", "Pan; ; 1,00 €");
        fila(0).findViewById(R.id.chkComprado).performClick();
        // Ticking Agua moves it below the unticked Pan, so fila(1) is Agua again further down.
        esperarFilas("Pan; ; 1,00 €", "[x] ~Agua; 6 unidades; 3,00 €");
        // Only unticked rows count towards the pending sum: Pan, 1 × 1,00 = 1,00.
        assertEquals("1 de 2 comprados · Pendiente: 1,00 €", texto(R.id.txtResumen));
        fila(1).findViewById(R.id.chkComprado).performClick();
        esperarFilas("Agua; 6 unidades; 3,00 €", "Pan; ; 1,00 €");
        // With both unticked the pending sum is 1,00 + 6 × 0,50 = 4,00.
        assertEquals("0 de 2 comprados · Pendiente: 4,00 €", texto(R.id.txtResumen));
    }

    @Test
    public void deslizarBorraYDeshacerLoDevuelveConSuId() throws Exception {
        anadir("Pan", "", "1", "1", "");
        esperarFilas("Pan; ; 1,00 €");
        // Kept before the swipe so the undo can be checked to reinsert the row with the same key.
        int id = ((ProductoAdapter) lista().getAdapter()).obtenerProducto(0).getId();
        deslizar(fila(0));
        esperarFilas();
        // The Snackbar's action button has this id from the Material library.
        View deshacer = main.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Deshacer", ((TextView) deshacer).getText().toString());
        deshacer.performClick();
        esperarFilas("Pan; ; 1,00 €");
        assertEquals(id, ((ProductoAdapter) lista().getAdapter()).obtenerProducto(0).getId());
    }

    @Test
    public void borrarCompradosPideConfirmacion() throws Exception {
        anadir("Pan", "", "1", "1", "");
        anadir("Agua", "", "0,50", "6", "");
        esperarFilas("Agua; 6 unidades; 3,00 €", "Pan; ; 1,00 €");
        fila(0).findViewById(R.id.chkComprado).performClick();
        esperarFilas("Pan; ; 1,00 €", "[x] ~Agua; 6 unidades; 3,00 €");
        // Cancelling leaves both rows; confirming then removes only the ticked Agua.
        responderBorrado(DialogInterface.BUTTON_NEGATIVE);
        esperarFilas("Pan; ; 1,00 €", "[x] ~Agua; 6 unidades; 3,00 €");
        responderBorrado(DialogInterface.BUTTON_POSITIVE);
        esperarFilas("Pan; ; 1,00 €");
    }

    @Test
    public void flechaArribaCierraLaEdicion() {
        EditarProductoActivity alta = abrirAlta();
        // clickMenuItem on android.R.id.home plays the up arrow and returns true when the activity
        // handled it.
        assertTrue(shadowOf(alta).clickMenuItem(android.R.id.home));
        assertTrue(alta.isFinishing());
    }

    @Test
    public void escanearEtiquetaRellenaNombreYPrecioMayor() throws Exception {
        EditarProductoActivity alta = abrirAlta();
        rellenar(alta, "Pan", "", "1", "", "");
        // With nothing recognised the fields stay as they were.
        escanear(alta, "blanco.png");
        // A blank photo only raises the sin_texto toast and leaves the five fields untouched.
        esperar(() -> alta.getString(R.string.sin_texto).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Pan", "", "1", "", ""), campos(alta));
        escanear(alta, "etiqueta.png");
        esperar(() -> alta.getString(R.string.revisar_datos).equals(ShadowToast.getTextOfLatestToast()));
        // Name and price are overwritten from the label, while brand, quantity and category keep
        // the empty values filled in before.
        assertEquals(Arrays.asList("Galletas Maria", "", "2,49", "", ""), campos(alta));
    }

    // ---- Apoyo ---------------------------------------------------------

    /** Plays the camera app: writes the photo where the capture intent asked and returns OK. */
    private void escanear(EditarProductoActivity alta, String recurso) throws Exception {
        alta.findViewById(R.id.btnEscanear).performClick();
        Intent camara = shadowOf(alta).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        // The photo comes from the test classpath; REPLACE_EXISTING lets the second scan in one
        // test overwrite the first photo.
        try (InputStream foto = getClass().getResourceAsStream("/" + recurso)) {
            Files.copy(foto, new File(alta.getCacheDir(), "etiqueta.jpg").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // The result carries no data, so the activity must take the photo from the file written
        // above.
        shadowOf(alta).receiveResult(camara, Activity.RESULT_OK, null);
    }

    private void responderBorrado(int boton) {
        // The menu item only opens the confirmation dialog; the chosen button decides whether
        // ticked rows are deleted.
        assertTrue(shadowOf(main).clickMenuItem(R.id.accionBorrarComprados));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton).performClick();
    }

    private void deslizar(View vista) {
        long inicio = SystemClock.uptimeMillis();
        // Coordinates are relative to the RecyclerView, the row's parent, and y is the row's
        // vertical centre.
        float y = vista.getTop() + vista.getHeight() / 2f;
        RecyclerView lista = lista();
        lista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int paso = 1; paso <= 10; paso++) {
            // Ten moves, 10 ms apart, each a tenth of the list width further right; with a width
            // of 480 that is 48 px per step, ending at 10 + 480.
            lista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio + paso * 10,
                    MotionEvent.ACTION_MOVE, 10 + paso * lista.getWidth() / 10f, y, 0));
        }
        lista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio + 110, MotionEvent.ACTION_UP,
                10 + lista.getWidth(), y, 0));
        // Runs the main looper one second ahead so the swipe animation and the removal it triggers
        // can complete.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void anadir(String... valores) {
        // Asserting here makes a failed save stop the test at the add rather than at a later row
        // check.
        assertTrue(guardar(abrirAlta(), valores));
    }

    /** Fills the fields and taps Guardar; true when the screen closes. */
    private boolean guardar(Activity pantalla, String... valores) {
        rellenar(pantalla, valores);
        pantalla.findViewById(R.id.btnGuardar).performClick();
        // isFinishing is true only when the screen accepted the values and called finish; a
        // validation error leaves it open.
        return pantalla.isFinishing();
    }

    private EditarProductoActivity abrirAlta() {
        main.findViewById(R.id.fabAnadir).performClick();
        return abrirSiguiente();
    }

    private EditarProductoActivity abrirFila(int posicion) {
        fila(posicion).performClick();
        return abrirSiguiente();
    }

    private EditarProductoActivity abrirSiguiente() {
        // getNextStartedActivity hands back the intent recorded by the last click and removes it,
        // so each abrir needs exactly one preceding click that starts the screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<EditarProductoActivity> pantalla =
                Robolectric.buildActivity(EditarProductoActivity.class, intent);
        return pantalla.setup().get();
    }

    private void rellenar(Activity pantalla, String... valores) {
        // Needs at least five values; fewer throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < CAMPOS.length; i++) {
            ((EditText) pantalla.findViewById(CAMPOS[i])).setText(valores[i]);
        }
    }

    private List<String> campos(Activity pantalla) {
        List<String> valores = new ArrayList<>();
        for (int id : CAMPOS) {
            valores.add(campo(pantalla, id));
        }
        return valores;
    }

    private String campo(Activity pantalla, int id) {
        return ((EditText) pantalla.findViewById(id)).getText().toString();
    }

    private String texto(int id) {
        // No-break spaces in the displayed text become plain spaces, so expected strings can be
        // written with ordinary ones.
        return ((TextView) main.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    private RecyclerView lista() {
        return main.findViewById(R.id.recyclerProductos);
    }

    private View fila(int posicion) {
        // Call only after esperarFilas has seen the row; a position not yet laid out has no holder
        // and this line throws.
        return lista().findViewHolderForAdapterPosition(posicion).itemView;
    }

    /** A row as "[x] ~name; detail; amount": [x] when ticked, ~ when struck through. */
    private List<String> filas() {
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lista().getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder fila = lista().findViewHolderForAdapterPosition(i);
            // A missing holder means the list has not laid out all rows yet; returning null makes
            // the comparison in esperarFilas fail and retry.
            if (fila == null) {
                return null;
            }
            TextView nombre = fila.itemView.findViewById(R.id.txtNombre);
            TextView detalle = fila.itemView.findViewById(R.id.txtDetalle);
            TextView precio = fila.itemView.findViewById(R.id.txtPrecio);
            // The detail counts only while visible, so a hidden detail reads as empty between the
            // semicolons.
            filas.add((((CheckBox) fila.itemView.findViewById(R.id.chkComprado)).isChecked() ? "[x] " : "")
                    + ((nombre.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0 ? "~" : "")
                    + nombre.getText() + "; "
                    + (detalle.getVisibility() == View.VISIBLE ? detalle.getText() : "") + "; "
                    + precio.getText().toString().replace('\u00a0', ' '));
        }
        return filas;
    }

    private void esperarFilas(String... esperadas) throws Exception {
        // Compares whole lists, so row count and order both matter, and no arguments waits for an
        // empty list.
        esperar(() -> Arrays.asList(esperadas).equals(filas()));
    }

    /** Waits for the database threads, then runs the main looper, until the condition holds. */
    private void esperar(BooleanSupplier condicion) throws Exception {
        // At most 100 tries, each with a 20 ms sleep, before the test fails showing the rows it
        // last read.
        for (int intento = 0; intento < 100; intento++) {
            // Submitting and awaiting an empty task lets database work queued earlier on EJECUTOR
            // get ahead, and the short sleep gives work from other threads time to post to the
            // main looper.
            BaseDatosLocal.EJECUTOR.submit(() -> { }).get();
            Thread.sleep(20);
            // Runs the main looper tasks due within the next 100 ms, which delivers posted results
            // and moves animations on.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condicion.getAsBoolean()) {
                return;
            }
        }
        fail("No se cumplio la condicion; filas: " + filas());
    }
}
