package obrolio.gui.mydoc.code;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import javafx.concurrent.Worker;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import netscape.javascript.JSObject;

/**
 * Source editor: CodeMirror in a WebView, loaded from static/codemirror in the working folder,
 * with the highlighting of the language named by a language tag and the "default" or "vim" key
 * map. The page loads in the background, so the code, language and key map are also kept here
 * and handed to the page once it has loaded.
 */
public class CodeEditor extends StackPane {

    private final WebView webView = new WebView();
    private String code = "";
    private String language;
    private String keyMap = "default";
    private JSObject page;

    public CodeEditor() {
        getChildren().add(webView);
        webView.getEngine().getLoadWorker().stateProperty().addListener((ov, oldState, state) -> {
            if (state == Worker.State.SUCCEEDED) {
                page = (JSObject) webView.getEngine().executeScript("window");
                page.call("init", code, language, keyMap);
            }
        });
        try (InputStream in = CodeEditor.class.getResourceAsStream("CodeEditor.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            webView.getEngine().loadContent(html.replace("${base}", Paths.get("").toAbsolutePath().toUri().toString()));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void setCode(String code) {
        this.code = code == null ? "" : code;
        if (page != null) {
            page.call("setCode", this.code);
        }
    }

    public void setCode(String code, String lang) {
        setCode(code);
        setLanguage(lang);
    }

    /**
     * @param lang a language tag's name, e.g. "Java"; null for plain text
     */
    public void setLanguage(String lang) {
        language = lang;
        if (page != null) {
            page.call("setLang", lang);
        }
    }

    /**
     * @param keyMap "default" or "vim"
     */
    public void setKeyMap(String keyMap) {
        this.keyMap = keyMap;
        if (page != null) {
            page.call("setKeyMap", keyMap);
        }
    }

    /**
     * Reads the code as it stands in the editor and keeps it as the latest copy.
     */
    public String getCodeAndSnapshot() {
        if (page != null) {
            code = (String) page.call("getCode");
        }
        return code;
    }
}
