/*
 * Keeps, for each renderer in a grid-based composition, the editor paired with it, the entity and
 * spec element it shows, the grid it sits in and an index. Entries are keyed by renderer. A lookup
 * by editor scans all entries and also needs the entity, so one editor can appear with several
 * entities. A value is read as a property when the spec element is a SpecProperty and otherwise as
 * the target of the named relation, then loaded into the renderer on demand.
 */
package obrolio.common.gui.entity.view;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.layout.GridPane;

import obrolio.common.gui.entity.SpecElement;
import obrolio.common.gui.entity.SpecProperty;
import obrolio.model.Entity;

class RegistryComposition {
    
    public class EditorAndRendererRegistry {
        public final Renderer renderer;
        public final Editor editor;
        public final int index;
        public final GridPane grid;
        /**
         * entity is the only mutable field, so reloadAllRenderers can point every entry at a new
         * entity.
         */
        public Entity entity;
        public final SpecElement specEle;
        public EditorAndRendererRegistry(Renderer renderer,Editor editor,Entity entity,SpecElement specEle,GridPane grid,int idx) {
            this.renderer=renderer;
            this.editor=editor;
            this.grid=grid;
            this.index=idx;
            this.entity=entity;
            this.specEle=specEle;
        }

        public Renderer getRenderer() {
            return renderer;
        }

        public Editor getEditor() {
            return editor;
        }

        public int getIndex() {
            return index;
        }

        public GridPane getGrid() {
            return grid;
        }

        public Entity getEntity() {
            return entity;
        }

        public SpecElement getSpecEle() {
            return specEle;
        }

        

        
    }
    
    private Map<Renderer,EditorAndRendererRegistry> map=new HashMap<>();
    
    public void register(Renderer renderer,Editor editor,Entity entity,SpecElement specEle,GridPane grid,int idx) {
        EditorAndRendererRegistry registry = new EditorAndRendererRegistry(renderer,editor,entity,specEle,grid,idx);                
        map.put(renderer,registry);
    }
    
    /**
     * Matches the entity by identity and the spec element by equals, keeping the last match found;
     * returns false without touching any renderer when nothing matches.
     */
    public boolean reloadRenderer(Entity entity,SpecElement specElement) {
        Renderer r=null;
        for (Map.Entry<Renderer,EditorAndRendererRegistry> entry: map.entrySet()) {
            EditorAndRendererRegistry registry = entry.getValue();
            if (registry.entity==entity && registry.specEle.equals(specElement)) {
                r=entry.getKey();
            }            
        }
        if(r!=null) {
            r.loadRendererObject(getAssociatedValue(r));
            return true;
        } else {
            return false;
        }                
    }
        
    /**
     * All entries are switched to the new entity before any value is read, so each renderer shows
     * the new entity's value.
     */
    public void reloadAllRenderers(Entity entity) {
        
        for (Map.Entry<Renderer,EditorAndRendererRegistry> entry: map.entrySet()) {
            EditorAndRendererRegistry registry = entry.getValue();
            registry.entity=entity;
        }

        
        for (Renderer r : map.keySet()) {
            r.loadRendererObject(getAssociatedValue(r));
        }
        
        

    }
    
    public Object getAssociatedValue(Renderer renderer) {
        EditorAndRendererRegistry registry = map.get(renderer);
        if(registry.specEle instanceof SpecProperty) {
            return registry.entity.getPropertyValue(registry.specEle.getName());                
        } else {
            return registry.entity.getRelation(registry.specEle.getName()).getTarget();
        }                    
    }
    
    /**
     * Throws NullPointerException when get finds no entry for this editor and entity pair.
     */
    public Object getAssociatedValue(Editor editor,Entity entity) {
        EditorAndRendererRegistry registry = get(editor,entity);
        if(registry.specEle instanceof SpecProperty) {
            return registry.entity.getPropertyValue(registry.specEle.getName());                
        } else {
            return registry.entity.getRelation(registry.specEle.getName()).getTarget();
        }                    
    }
    
    public EditorAndRendererRegistry get(Renderer renderer) {
        return map.get(renderer);
    }
    
    /**
     * Compares both editor and entity by identity and returns the first match in map iteration
     * order, or null.
     */
    public EditorAndRendererRegistry get(Editor editor,Entity entity) {
        for(EditorAndRendererRegistry registry :map.values()) {
            if(registry.editor==editor && registry.entity==entity) {
                return registry;
            }
        }
        return null;
    }
    
    /**
     * Drops every registration by replacing the map; getAssociatedValue on a previously registered
     * renderer then throws NullPointerException.
     */
    public void reset() {
        map=new HashMap<>();
    }
    
    
    
}
