/*
 * Tracks which entity and spec element each combined editor-renderer displays, so values can be
 * re-read from the entity and pushed into the control. The map is keyed by the editor-renderer
 * itself, and registering the same one again replaces its entry. A value comes from a property
 * when the spec element is a SpecProperty and otherwise from the target of the named relation.
 */
package obrolio.common.gui.entity.view;

import java.util.HashMap;
import java.util.Map;

import obrolio.common.gui.entity.SpecElement;
import obrolio.common.gui.entity.SpecProperty;
import obrolio.model.Entity;

class RegistryAER {

    
    class AbstractEditorRendererRegistry {
        private AbstractEditorRenderer editorRenderer;
        private Entity entity;
        private SpecElement specEle;

        AbstractEditorRendererRegistry (AbstractEditorRenderer editorRenderer, Entity entity, SpecElement specEle) {
            this.editorRenderer=editorRenderer;
            this.entity=entity;
            this.specEle=specEle;
        }
    }
    
    private Map<AbstractEditorRenderer,AbstractEditorRendererRegistry> map=new HashMap<>();
    
    public void register(AbstractEditorRenderer editorRenderer, Entity entity, SpecElement specEle) {
        AbstractEditorRendererRegistry registry = new AbstractEditorRendererRegistry(editorRenderer,entity,specEle);                
        map.put(editorRenderer,registry);
    }
    
    
    
    /**
     * Throws NullPointerException if the editor-renderer was never registered or the registry was
     * reset, since map.get then returns null.
     */
    public Object getAssociatedValue(AbstractEditorRenderer editorRenderer) {
        AbstractEditorRendererRegistry registry = map.get(editorRenderer);
        if(registry.specEle instanceof SpecProperty) {
            return registry.entity.getPropertyValue(registry.specEle.getName());                
        } else {
            return registry.entity.getRelation(registry.specEle.getName()).getTarget();
        }                                    
    }

    
    public boolean reloadRenderer(Entity entity,SpecElement specElement) {
        AbstractEditorRenderer er=null;
        // Scans every entry and keeps the last match, comparing the entity by identity and the
        // spec element by equals; map order decides which one wins if several match.
        for (Map.Entry<AbstractEditorRenderer,AbstractEditorRendererRegistry> entry: map.entrySet()) {
            AbstractEditorRendererRegistry registry = entry.getValue();
            if (registry.entity==entity && registry.specEle.equals(specElement)) {
                er=entry.getKey();
            }
            
        }
        if(er!=null) {
            er.loadObject(getAssociatedValue(er));
            return true;
        } else {
            return false;
        }                
    }
    
    
    
    /**
     * Rebinding and storing the new entity happen first for all entries, so the second loop reads
     * every value from the new entity.
     */
    public void reloadAllRenderers(Entity entity) {

        for (Map.Entry<AbstractEditorRenderer,AbstractEditorRendererRegistry> entry: map.entrySet()) {
            AbstractEditorRendererRegistry registry = entry.getValue();
            
            registry.editorRenderer.bind(entity);
            registry.entity=entity;
        }

        
        for (AbstractEditorRenderer er : map.keySet()) {
            er.loadObject(getAssociatedValue(er));
        }
        
        

    }

    public void reset() {
        map=new HashMap<>();
    }
}
