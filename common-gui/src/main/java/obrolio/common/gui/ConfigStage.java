package obrolio.common.gui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import obrolio.common.config.XMLConfigFile;
import obrolio.common.utils.LocaleUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * First-run configuration dialog. The labels bundle decides what is shown: each key starting with
 * "/" is a config element path and its value the label. The element ending in "/folder" is the data
 * folder the user chooses; the one ending in "/language" is chosen from the supported languages;
 * each one ending in "/path" becomes a folder inside the data folder, named after its parent
 * element ("/obrolio/mydoc/doc/path" gives "&lt;folder&gt;/doc"). OK stores the values in the
 * config (the caller writes it) and creates the folders. getErrorMessage() is null after that,
 * otherwise it says why not, e.g. that the user cancelled.
 */
public class ConfigStage<T extends XMLConfigFile> extends Stage {

    private static final Logger logger = LoggerFactory.getLogger(ConfigStage.class);

    private static final String[] LANGUAGES = { LocaleUtil.LANG_ENG, LocaleUtil.LANG_CHINESE };

    private T conf;
    private ResourceBundle labels;
    private String folderKey;
    private String languageKey;
    /** folder element path to its field, in key order */
    private Map<String, TextField> pathFields = new LinkedHashMap<>();
    private TextField folderField;
    private ComboBox<String> languageBox;
    private String errorMessage;

    public ConfigStage(T conf, String title, ResourceBundle labels) {
        this.conf = conf;
        this.labels = labels;
        // closing the window without OK counts as cancelled
        errorMessage = labels.getString("ERR_CANCELLED");
        setTitle(title);
        initModality(Modality.APPLICATION_MODAL);

        List<String> keys = new ArrayList<>(labels.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            if (key.endsWith("/folder")) {
                folderKey = key;
            } else if (key.endsWith("/language")) {
                languageKey = key;
            } else if (key.startsWith("/") && key.endsWith("/path")) {
                TextField field = new TextField();
                field.setEditable(false);
                pathFields.put(key, field);
            }
        }

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10));
        ColumnConstraints column2 = new ColumnConstraints();
        column2.setHgrow(Priority.ALWAYS);
        column2.setMinWidth(300);
        grid.getColumnConstraints().addAll(new ColumnConstraints(), column2);
        int row = 0;

        folderField = new TextField();
        folderField.textProperty().addListener((obs, oldVal, newVal) -> fillPaths(newVal));
        String folder = conf.getNodeValue(folderKey);
        if (folder != null && !folder.trim().isEmpty()) {
            folderField.setText(Paths.get(folder).toAbsolutePath().normalize().toString());
        }
        Button btnBrowse = new Button(labels.getString("BROWSE"));
        btnBrowse.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(labels.getString(folderKey));
            File current = new File(folderField.getText());
            if (current.isDirectory()) {
                chooser.setInitialDirectory(current);
            }
            File chosen = chooser.showDialog(this);
            if (chosen != null) {
                folderField.setText(chosen.getAbsolutePath());
            }
        });
        grid.add(new Label(labels.getString(folderKey)), 0, row);
        grid.add(folderField, 1, row);
        grid.add(btnBrowse, 2, row++);

        if (languageKey != null) {
            languageBox = new ComboBox<>();
            languageBox.getItems().addAll(LANGUAGES);
            languageBox.setConverter(new StringConverter<String>() {
                @Override
                public String toString(String lang) {
                    return lang == null ? "" : labels.getString(lang);
                }

                @Override
                public String fromString(String str) {
                    return null;
                }
            });
            // the language of the running system is the first choice
            languageBox.setValue(LocaleUtil.getStringValue());
            grid.add(new Label(labels.getString(languageKey)), 0, row);
            grid.add(languageBox, 1, row++);
        }

        for (Map.Entry<String, TextField> entry : pathFields.entrySet()) {
            grid.add(new Label(labels.getString(entry.getKey())), 0, row);
            grid.add(entry.getValue(), 1, row++);
        }

        Button btnOK = new Button(labels.getString("OK"));
        btnOK.setDefaultButton(true);
        // a data folder must be given first
        btnOK.disableProperty().bind(folderField.textProperty().isEmpty());
        btnOK.setOnAction(e -> {
            errorMessage = apply();
            close();
        });
        Button btnCancel = new Button(labels.getString("CANCEL"));
        btnCancel.setCancelButton(true);
        btnCancel.setOnAction(e -> close());
        HBox buttons = new HBox(10, btnOK, btnCancel);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(10));

        BorderPane bp = new BorderPane();
        bp.setCenter(grid);
        bp.setBottom(buttons);
        setScene(new Scene(bp));
    }

    private void fillPaths(String folder) {
        for (Map.Entry<String, TextField> entry : pathFields.entrySet()) {
            entry.getValue().setText(folder.isEmpty() ? "" : folderFor(folder, entry.getKey()).toString());
        }
    }

    /**
     * "/obrolio/mydoc/doc/path" in folder "/data" gives "/data/doc".
     */
    private static Path folderFor(String folder, String key) {
        String[] parts = key.split("/");
        return Paths.get(folder, parts[parts.length - 2]);
    }

    /**
     * Stores the choices in the config and creates the folders; returns null, or why it failed.
     */
    private String apply() {
        // the database URL is built from the folder, and H2 refuses a relative one
        Path folder = Paths.get(folderField.getText().trim()).toAbsolutePath().normalize();
        conf.setNodeValue(folderKey, folder.toString());
        if (languageBox != null) {
            conf.setNodeValue(languageKey, languageBox.getValue());
        }
        for (String key : pathFields.keySet()) {
            Path path = folderFor(folder.toString(), key);
            try {
                Files.createDirectories(path);
            } catch (IOException | SecurityException ex) {
                logger.error("", ex);
                return String.format(labels.getString("ERR_CREATE_FOLDER"), path, ex);
            }
            conf.setNodeValue(key, path.toString());
        }
        return null;
    }

    /**
     * Null when the configuration was accepted and the folders exist.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Puts the product's manual page, the resource /manual/&lt;product&gt;/index.html, where the
     * Help menu opens it: manual/&lt;product&gt;/&lt;language&gt;/index.html under the working
     * folder, for each supported language, so it is found after a language change too.
     */
    public static void copyHelp(String product) {
        String resource = "/manual/" + product + "/index.html";
        for (String lang : LANGUAGES) {
            try (InputStream in = ConfigStage.class.getResourceAsStream(resource)) {
                if (in == null) {
                    logger.warn("No manual " + resource);
                    return;
                }
                Path target = Paths.get("manual", product, lang, "index.html");
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                logger.error("Cannot copy the manual", ex);
            }
        }
    }
}
