/*
 * Holds exactly one of three view strategies for a field: an editor, a combined editor-renderer,
 * or a renderer. Each constructor sets one of them, and the getters return null for the other two.
 */
package obrolio.common.gui.entity.view;

public class Mapping {

    private AbstractEditorRenderer editorRenderer;
    private Editor editor;
    private Renderer renderer;

    public Mapping(Editor editor) {
        this.editor=editor;
    }
    
    public Mapping(AbstractEditorRenderer editorRenderer) {
        this.editorRenderer=editorRenderer;
    }
    public Mapping(Renderer renderer) {
        this.renderer=renderer;
    }

    public AbstractEditorRenderer getEditorRenderer() {
        return editorRenderer;
    }

    public Editor getEditor() {
        return editor;
    }

    public Renderer getRenderer() {
        return renderer;
    }
    
    
    
    
    
}
