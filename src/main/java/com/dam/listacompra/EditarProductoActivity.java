/*
 * Screen that creates a Producto, or edits an existing one when the Intent carries its id. Fields
 * can be typed, or filled from a camera photo: the TakePicture launcher writes to a fixed cache
 * file, ML Kit text recognition reads it, and a heuristic picks a name line and the tallest price.
 * Saving validates the fields, then either inserts through the view model or, when editing, copies
 * the stored comprado flag on the shared executor before updating. Loading the row also runs on
 * BaseDatosLocal.EJECUTOR and posts its result back to the UI thread.
 */
package com.dam.listacompra;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Alta y edicion de un producto. Permite rellenar los campos a mano o usando
 * la camara con reconocimiento de texto (ML Kit) para leer la etiqueta.
 */
public class EditarProductoActivity extends AppCompatActivity {

    /** Clave del Intent para indicar el id del producto a editar. */
    public static final String EXTRA_ID = "producto_id";
    /** Id que indica que se va a crear un producto nuevo. */
    private static final int SIN_ID = -1;

    // Reconoce precios dentro de texto libre, p. ej. "PVP 1,99 €" o "Precio: 2.49"
    private static final Pattern PRECIO =
            Pattern.compile("\\b(\\d{1,4})[.,](\\d{2})\\b");
    // Las lineas que se usan como nombre deben tener al menos tres letras seguidas.
    private static final Pattern TEXTO_CON_LETRAS = Pattern.compile(".*\\p{L}{3}.*");

    /**
     * SIN_ID (-1) means a new product; any other value is the id of the row being edited, read
     * once in onCreate and then used by delete, load and save.
     */
    private int idProducto = SIN_ID;
    private ProductoViewModel viewModel;

    private TextInputEditText inputNombre;
    private TextInputEditText inputMarca;
    private TextInputEditText inputPrecio;
    private TextInputEditText inputCantidad;
    private TextInputEditText inputCategoria;
    private TextRecognizer reconocedor;

    /**
     * Registered as a field initializer so it exists before the Activity starts, as the Activity
     * Result API requires. The contract only reports success, so the photo is located again
     * through the same cache Uri.
     */
    private final ActivityResultLauncher<Uri> lanzadorCamara = registerForActivityResult(
            new ActivityResultContracts.TakePicture(),
            exito -> {
                if (exito) {
                    procesarFoto(obtenerUriFoto());
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_producto);

        // A missing extra yields SIN_ID, so the screen opens in creation mode.
        idProducto = getIntent().getIntExtra(EXTRA_ID, SIN_ID);
        boolean editando = idProducto != SIN_ID;
        setTitle(editando ? R.string.editar_producto : R.string.nuevo_producto);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        viewModel = new ViewModelProvider(this).get(ProductoViewModel.class);
        reconocedor = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        inputNombre = findViewById(R.id.inputNombre);
        inputMarca = findViewById(R.id.inputMarca);
        inputPrecio = findViewById(R.id.inputPrecio);
        inputCantidad = findViewById(R.id.inputCantidad);
        inputCategoria = findViewById(R.id.inputCategoria);
        MaterialButton btnEscanear = findViewById(R.id.btnEscanear);
        MaterialButton btnGuardar = findViewById(R.id.btnGuardar);
        MaterialButton btnEliminar = findViewById(R.id.btnEliminar);

        // Every launch targets the same cache file, so a new photo overwrites the previous one.
        btnEscanear.setOnClickListener(v -> lanzadorCamara.launch(obtenerUriFoto()));
        btnGuardar.setOnClickListener(v -> guardarProducto());

        if (editando) {
            btnEliminar.setVisibility(View.VISIBLE);
            // Deletion is handed to the view model and the screen closes at once, without waiting
            // for it.
            btnEliminar.setOnClickListener(v -> {
                viewModel.eliminarPorId(idProducto);
                finish();
            });
            // Only on a fresh start; after recreation the views keep their restored state instead
            // of being overwritten by the stored row.
            if (savedInstanceState == null) {
                cargarProducto();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the recognizer client obtained in onCreate.
        reconocedor.close();
    }

    private void cargarProducto() {
        // The DAO query is blocking, and Room rejects such queries on the main thread, so it runs
        // on the executor; a null result (no row with that id) leaves the fields empty.
        BaseDatosLocal.EJECUTOR.execute(() -> {
            Producto producto = BaseDatosLocal.getInstancia(this).productoDao().obtenerPorId(idProducto);
            runOnUiThread(() -> {
                if (producto != null) {
                    rellenarCampos(producto);
                }
            });
        });
    }

    private void rellenarCampos(Producto producto) {
        inputNombre.setText(producto.getNombre());
        inputMarca.setText(producto.getMarca());
        // A price of 0 or below means no price and shows an empty field; otherwise Formato.decimal
        // gives two decimals with a comma, e.g. 2.5 becomes "2,50", which guardarProducto parses
        // back by turning the comma into a dot.
        inputPrecio.setText(producto.getPrecio() > 0 ? Formato.decimal(producto.getPrecio()) : "");
        inputCantidad.setText(String.valueOf(producto.getCantidad()));
        inputCategoria.setText(producto.getCategoria());
    }

    /** Devuelve una Uri (content://) a la que la camara escribe la foto. */
    private Uri obtenerUriFoto() {
        // Fixed file name in the cache dir; getUriForFile needs an authority registered for this
        // package, here the package name plus ".fileprovider".
        File imagen = new File(getCacheDir(), "etiqueta.jpg");
        return FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", imagen);
    }

    private void procesarFoto(Uri uri) {
        try {
            // fromFilePath reads the image through the content Uri and throws IOException if it
            // cannot; that and an asynchronous recognition failure show the same error toast.
            InputImage imagen = InputImage.fromFilePath(this, uri);
            reconocedor.process(imagen)
                    .addOnSuccessListener(this::rellenarDesdeTexto)
                    .addOnFailureListener(e -> mostrarMensaje(R.string.error_escaneo));
        } catch (IOException e) {
            mostrarMensaje(R.string.error_escaneo);
        }
    }

    /**
     * Heuristica pensada para etiquetas sencillas:
     *  - nombre  -> la primera linea sin precio que tenga al menos tres letras seguidas;
     *  - precio  -> el importe con decimales visualmente mas grande.
     */
    private void rellenarDesdeTexto(Text texto) {
        String nombre = null;
        String precio = null;
        // Pixel height of the line that supplied the current price; 0 when that line had no
        // bounding box.
        int alturaPrecio = 0;

        for (Text.TextBlock bloque : texto.getTextBlocks()) {
            for (Text.Line linea : bloque.getLines()) {
                String contenido = linea.getText().trim();
                Rect caja = linea.getBoundingBox();
                // A missing bounding box counts as height 0, so such a line only wins when no
                // price has been found yet.
                int altura = caja != null ? caja.height() : 0;

                Matcher matcher = PRECIO.matcher(contenido);
                // find rather than matches, because the price can sit inside other text: for "PVP
                // 1,99 €" group 1 is "1" and group 2 is "99", stored as "1,99". Only the first
                // price on a line counts, and a line with a price never becomes the name.
                if (matcher.find()) {
                    // Nos quedamos con el importe con decimales visualmente mas grande
                    if (precio == null || altura > alturaPrecio) {
                        precio = matcher.group(1) + "," + matcher.group(2);
                        alturaPrecio = altura;
                    }
                } else if (nombre == null && TEXTO_CON_LETRAS.matcher(contenido).matches()) {
                    // Only the first qualifying line is kept; three consecutive letters are
                    // required, so "500 g" is skipped while "Leche entera" qualifies.
                    nombre = contenido;
                }
            }
        }

        // With nothing usable, a notice is shown and every field is left untouched; otherwise only
        // the values found overwrite fields and the user is asked to check them.
        if (nombre == null && precio == null) {
            mostrarMensaje(R.string.sin_texto);
            return;
        }
        if (nombre != null) {
            inputNombre.setText(nombre);
        }
        if (precio != null) {
            inputPrecio.setText(precio);
        }
        mostrarMensaje(R.string.revisar_datos);
    }

    private void guardarProducto() {
        String nombre = textoDe(inputNombre);
        // Name is the only required field; setError marks it and nothing is saved.
        if (nombre.isEmpty()) {
            inputNombre.setError(getString(R.string.error_nombre));
            return;
        }
        double precio = 0;
        // Turning the comma into a dot lets both "2,49" and "2.49" parse; an empty field saves a
        // price of 0.
        String textoPrecio = textoDe(inputPrecio).replace(',', '.');
        if (!textoPrecio.isEmpty()) {
            try {
                precio = Double.parseDouble(textoPrecio);
            } catch (NumberFormatException e) {
                inputPrecio.setError(getString(R.string.error_precio));
                return;
            }
        }
        int cantidad = 1;
        String textoCantidad = textoDe(inputCantidad);
        if (!textoCantidad.isEmpty()) {
            try {
                // Empty input keeps the default of 1, and values below 1 such as 0 or -3 are
                // raised to 1; non-numeric text or numbers outside the int range throw and are
                // rejected with an error.
                cantidad = Math.max(1, Integer.parseInt(textoCantidad));
            } catch (NumberFormatException e) {
                inputCantidad.setError(getString(R.string.error_cantidad));
                return;
            }
        }
        // Always built with comprado false; for an edit, guardarCambios replaces that with the
        // stored value.
        Producto producto = new Producto(nombre, textoDe(inputMarca),
                precio, cantidad, textoDe(inputCategoria), false);
        if (idProducto == SIN_ID) {
            viewModel.insertar(producto);
        } else {
            // Preservamos el estado de "comprado" del registro original
            producto.setId(idProducto);
            guardarCambios(producto);
        }
        // The Activity closes right after queuing the write, without waiting for it to finish.
        finish();
    }

    /** Actualiza respetando el flag "comprado" que ya tenia en base de datos. */
    private void guardarCambios(Producto producto) {
        // Reading and updating in one executor task copies the stored comprado flag just before
        // the update; if no row has that id any more, nothing is written.
        BaseDatosLocal.EJECUTOR.execute(() -> {
            ProductoDao dao = BaseDatosLocal.getInstancia(this).productoDao();
            Producto anterior = dao.obtenerPorId(producto.getId());
            if (anterior != null) {
                producto.setComprado(anterior.isComprado());
                dao.actualizar(producto);
            }
        });
    }

    private String textoDe(TextInputEditText campo) {
        // Null text becomes an empty string and surrounding whitespace is trimmed, so a field
        // holding only spaces counts as empty.
        return campo.getText() == null ? "" : campo.getText().toString().trim();
    }

    private void mostrarMensaje(int recurso) {
        Toast.makeText(this, recurso, Toast.LENGTH_SHORT).show();
    }
}
