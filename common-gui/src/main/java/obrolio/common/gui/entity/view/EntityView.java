/*
 * Builds a JavaFX form for an entity from Spec objects registered per entity class. A root titled
 * pane shows the spec's embedded elements, and panes for its stand-alone relations are stacked
 * below it in a VBox. Each element row has a label in column 0. Column 1 holds either an
 * editor-renderer component, or a renderer that can be swapped for an editor in the same cell;
 * these come from per-element mappings or type-based defaults. setEntity rebuilds the panes or
 * just rebinds and reloads them. validateEntity forces pending commits, runs the validator and
 * marks failing labels red. Add and delete buttons ask the GUIListener before changing anything.
 */
package obrolio.common.gui.entity.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.entity.EntityValidator;
import obrolio.common.gui.entity.Spec;
import obrolio.common.gui.entity.SpecElement;
import obrolio.common.gui.entity.SpecProperty;
import obrolio.common.gui.entity.SpecRelation;
import obrolio.common.gui.entity.converter.DoubleConverter;
import obrolio.common.gui.entity.converter.FloatConverter;
import obrolio.common.gui.entity.converter.IntegerConverter;
import obrolio.common.gui.entity.converter.LongConverter;
import obrolio.common.gui.entity.converter.ShortConverter;
import obrolio.common.gui.entity.view.predefined.CheckBoxEditor;
import obrolio.common.gui.entity.view.predefined.CheckBoxEditorRenderer;
import obrolio.common.gui.entity.view.predefined.CheckBoxRenderer;
import obrolio.common.gui.entity.view.predefined.ListViewEditor;
import obrolio.common.gui.entity.view.predefined.ListViewEditorRenderer;
import obrolio.common.gui.entity.view.predefined.ListViewRenderer;
import obrolio.common.gui.entity.view.predefined.TextFieldEditor;
import obrolio.common.gui.entity.view.predefined.TextFieldEditorRenderer;
import obrolio.common.gui.entity.view.predefined.TextFieldRenderer;
import obrolio.model.Entity;
import obrolio.model.RelationCollection;
import obrolio.model.common.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EntityView is base on Spec to edit a Object.
 * <ul>
 * <li>All internal GridPanes only care about itself, but have no knowledge about outside.<br>
 * All information of a GridPanes should be included by itself.</li>
 * <li>Please pay attention to important methods: mapEntity(), buildComponents()</li>
 * <li><b>Hierarchy structure: StandAlone -- Embedded -- Relation</b></li>
 * </ul>
 */
public class EntityView<T extends Entity> extends BorderPane {

    /**
     * Keyed by the spec's entity class; every lookup uses entity.getClass(), so only an exact
     * runtime-class match finds a spec.
     */
    protected Map<Class, Spec> mapClassToSpec;
    protected VBox vbox;
    protected GUIListener listener;
    
    /**
     * Set by every spec, mapping or collapsible change and cleared by buildComponents; while
     * false, setEntity may reuse the existing panes.
     */
    protected boolean needRebuild = true;
    /**
     * Class of the entity the current panes were built for; a different class on setEntity forces
     * a rebuild.
     */
    protected Class lastEntityClass;

    /**
     * Links each field label to the entity object and element it shows, so markError can find the
     * label and clearError can reset all of them; replaced by a new map on each rebuild.
     */
    protected Map<Label, EntityAndSpecEle> mapLabel;

    protected static final Logger logger = LoggerFactory.getLogger(EntityView.class);
    
    /**
     * Per-element overrides; an editor-renderer mapped for an element takes precedence over a
     * mapped renderer/editor pair in mapEntity.
     */
    protected Map<SpecElement, Editor> mapSpecToEditor;
    protected Map<SpecElement, AbstractEditorRenderer> mapSpecToEditorRenderer;
    protected Map<SpecElement, Renderer> mapSpecToRenderer;
    /**
     * Prototype panes per class, cloned for each entity of that class in place of the generated
     * grid.
     */
    protected Map<Class, AbstractClassPane> mapClassToPane;
    /**
     * Root entity; delete buttons remove child objects from its relation collections.
     */
    protected T theEntity;
    protected boolean collapsible = true;
    /**
     * Lets clearError skip the label sweep when nothing has been marked since the last clear.
     */
    protected boolean hasError = false;
    protected boolean displayEntityToString = false;

    // the root TitledPane, reused while the entity class stays the same
    protected TitledPane rootTp;
    /**
     * Registry of editor-renderers that setEntity and refresh reload; reset on each rebuild.
     */
    protected RegistryAER regAER = new RegistryAER();
    /**
     * Registry of renderer/editor pairs with their grid and row, used to swap the two controls in
     * place; reset on each rebuild.
     */
    protected RegistryComposition registryComposition = new RegistryComposition();
    /**
     * Source of the Add and Delete button texts.
     */
    private static ResourceBundle rb = ResourceBundle
            .getBundle("properties.gui-entity");

    /**
     * SHOW_NEW shows a delete button only for objects added through the Add button since the last
     * setEntity; any other policy, or none set for the relation, shows it on every child pane.
     */
    public enum DELETE_BUTTON_POLICY {

        SHOW_ALWAYS, SHOW_NEW
    };
    private Map<SpecRelation, DELETE_BUTTON_POLICY> mapDeletePolicy;
    /**
     * Objects returned by the listener for EVENT_ADD, per relation; created anew by every
     * setEntity, so it only holds additions made for the current entity.
     */
    private Map<SpecRelation, List<Object>> mapNewlyCreated;

    public static final String EVENT_UPDATED = "EntityView_updated";
    /**
     * Dispatched with the relation as payload; the listener's reply is the new object, and null
     * means nothing is added.
     */
    public static final String EVENT_ADD = "EntityView_add";

    /**
     * Dispatched to the GUIListener whenever a delete button is pressed.
     * <ul>
     * <li>Set event source to EntityView.</li>
     * <li>Set Object userInfo to the entity to delete.</li>
     * <li>Unless it returns false, delete pane of entity
     * from pane and from its parent.</li>
     * </ul>
     */
    public static final String EVENT_DELETE = "EntityView_delete";
    /**
     * Dispatched by notifyCommittedEvent with the committed spec element as payload.
     */
    public static final String EVENT_COMMITTED = "EntityView_committed";

    /**
     * Set by switchToEditor and cleared by switchToRenderer; validateEntity force-commits it
     * before validating.
     */
    protected Editor activeEditor = null;
    /**
     * Set through setActiveAbstractEditorRenderer; validateEntity force-commits it before the
     * active editor.
     */
    protected AbstractEditorRenderer activeEditorRenderer = null;
    /**
     * Optional; without it validateEntity only checks that pending edits commit.
     */
    protected EntityValidator entityValidator;

    /**
     * Creates the empty maps and puts the VBox in the center; mapNewlyCreated is not created here
     * but by setEntity, once per entity.
     */
    public EntityView() {
        this.mapClassToSpec = new HashMap<>();
        vbox = new VBox();
        this.setCenter(vbox);
        this.mapLabel = new HashMap<>();
        this.mapSpecToRenderer = new HashMap<>();
        this.mapSpecToEditor = new HashMap<>();
        this.mapSpecToEditorRenderer = new HashMap<>();
        this.mapClassToPane = new HashMap<>();
        this.mapDeletePolicy = new HashMap<>();
    }

    /**
     * Wraps the class in a Spec configured by buildDefaultEmbedded and delegates to the spec
     * constructor.
     */
    public EntityView(Class cls) {
        this(new Spec(cls).buildDefaultEmbedded());
    }

    /**
     * A later spec for the same entity class replaces an earlier one, because the map is keyed by
     * getEntityClass.
     */
    public EntityView(Spec... specList) {
        this();
        for (Spec spec : specList) {
            mapClassToSpec.put(spec.getEntityClass(), spec);
        }
    }

    /**
     * Add spec to entity view.
     *
     * @param specList
     */
    public void addSpec(Spec... specList) {
        for (Spec spec : specList) {
            mapClassToSpec.put(spec.getEntityClass(), spec);
        }
        // The new specs only take effect when the next setEntity rebuilds.
        needRebuild = true;
    }

    public void setEntityValidator(EntityValidator validator) {
        this.entityValidator = validator;
    }

    public void setGUIListener(GUIListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds all panes when the spec has stand-alone relations (their child panes depend on the
     * entity's relation targets), when mappings or specs changed, or when the class differs from
     * the last one. Otherwise it reuses rootTp and rebinds it. Example: two entities of the same
     * class in a row, with no stand-alone relations and no changes in between: the second call
     * only retitles, rebinds labels and reloads renderers.
     */
    public void setEntity(T entity) {
        this.theEntity = entity;
        this.mapNewlyCreated = new HashMap<>();
        // A spec must be registered for the entity's exact class.
        Spec spec = this.mapClassToSpec.get(entity.getClass());
        if (spec.getStandAlone().length > 0 || needRebuild
                || !entity.getClass().equals(lastEntityClass)) {
            buildComponents(entity);
        } else {
            rootTp.setText(spec.getDisplayName());
            if (displayEntityToString) {
                rootTp.setText(rootTp.getText() + ": " + entity.toString());
            }
            // Rebinds the labels to the new object, since markError matches entities by identity.
            for (EntityAndSpecEle tuple : mapLabel.values()) {
                tuple.entity = entity;
            }
            this.regAER.reloadAllRenderers(entity);
            this.registryComposition.reloadAllRenderers(entity);
            // Existing markings refer to the previous entity, so they are removed.
            clearError();
        }
    }

    public Entity getEntity() {
        return theEntity;
    }

    /**
     * Steps run in order: clear old marks, force-commit the active editor-renderer, then the
     * active editor. A failed commit marks that element's label with "Cannot commit" and returns
     * false before the validator runs. Only a null validator result counts as success; any
     * returned list, even an empty one, gives false after marking each error.
     */
    public boolean validateEntity() {
        clearError();
        if (activeEditorRenderer != null) {
            if (activeEditorRenderer.forceCommit() == false) {
                EntityValidator.ValidationError error = new EntityValidator.ValidationError(activeEditorRenderer.entity,
                        activeEditorRenderer.specEle.getName(), "Cannot commit");
                this.markError(error);
                return false;
            }
        }
        
        if (activeEditor != null) {
            if (activeEditor.forceCommit()== false) {
                // The cast gives access to the entity and spec element the editor is bound to; the
                // active editor is taken to be an AbstractEditor.
                AbstractEditor editor = (AbstractEditor) activeEditor;
                EntityValidator.ValidationError error = new EntityValidator.ValidationError(editor.entity,
                        editor.specEle.getName(), "Cannot commit");
                this.markError(error);
                return false;
            }
        }
        if(entityValidator == null) {
            return true;
        }
        List<EntityValidator.ValidationError> ret = entityValidator.validate(theEntity);
        if (ret == null) {
            return true;
        }
        for (EntityValidator.ValidationError error : ret) {
            this.markError(error);
        }
        return false;
    }

    /**
     * Stores only the non-null parts of the mapping, so a null part keeps any earlier entry for
     * that element; returns this for chaining.
     */
    public EntityView addMapping(SpecElement specElement, Mapping mapping) {
        if (mapping.getEditorRenderer() != null) {
            this.mapSpecToEditorRenderer.put(specElement, mapping.getEditorRenderer());
        }
        if (mapping.getEditor() != null) {
            this.mapSpecToEditor.put(specElement, mapping.getEditor());
        }
        if (mapping.getRenderer() != null) {
            this.mapSpecToRenderer.put(specElement, mapping.getRenderer());
        }
        needRebuild = true;
        return this;
    }

    /**
     * Each entry goes through addMapping, so null parts behave the same way.
     */
    public void setMapping(HashMap<SpecElement, Mapping> mapping) {
        for (Map.Entry<SpecElement, Mapping> entry : mapping.entrySet()) {
            this.addMapping(entry.getKey(), entry.getValue());
        }
        needRebuild = true;
    }

    /**
     * Does not set needRebuild; the pane is used only when the panes are next built.
     */
    public EntityView setClassPane(Class cls, AbstractClassPane classPane) {
        this.mapClassToPane.put(cls, classPane);
        return this;
    }

    /**
     * Replaces any renderer mapped for the element and forces a rebuild on the next setEntity.
     */
    public EntityView setRenderer(SpecElement specEle, Renderer renderer) {
        this.mapSpecToRenderer.put(specEle, renderer);
        needRebuild = true;

        return this;
    }

    /**
     * Mapped editor-renderers are used as is on the root pane and cloned for each child pane with
     * control buttons.
     */
    public EntityView setEditorRenderer(SpecElement specEle, AbstractEditorRenderer editorRenderer) {
        this.mapSpecToEditorRenderer.put(specEle, editorRenderer);
        needRebuild = true;
        return this;
    }

    /**
     * Mapped editors are never cloned, so one instance can serve the same element in several child
     * panes.
     */
    public EntityView setEditor(SpecElement specEle, Editor editor) {
        this.mapSpecToEditor.put(specEle, editor);
        needRebuild = true;

        return this;
    }

    /**
     * Applied to every titled pane created, so it needs a rebuild.
     */
    public void setCollapsible(boolean option) {
        needRebuild = true;
        collapsible = option;
    }

    /**
     * Read when delete buttons are created, i.e. during a rebuild or when an object is added.
     */
    public void setDeleteButtonPolicy(SpecRelation specRelation, DELETE_BUTTON_POLICY policy) {
        mapDeletePolicy.put(specRelation, policy);
    }

    /**
     * Returns null if nothing was added to the relation since the last setEntity.
     */
    public List getNewlyCreatedObjects(SpecRelation specRelation) {
        return mapNewlyCreated.get(specRelation);
    }

    /**
     * Applied by the next setEntity, on both the rebuild path and the reuse path.
     */
    public void enableDisplayEntityToString(boolean enable) {
        displayEntityToString = enable;
    }

    /**
     * Removes the tooltip and red background from every label when any error is marked.
     */
    protected void clearError() {
        if (hasError) {
            for (Label lbl : mapLabel.keySet()) {
                lbl.setTooltip(null);
                lbl.setBackground(Background.EMPTY);
            }
            hasError = false;
        }
    }

    // highlight the label of the element named by the error and show the message as tooltip
    protected void markError(EntityValidator.ValidationError error) {
        // Set before the lookups, so even an error that matches no label makes the next clearError
        // sweep all labels.
        hasError = true;
        // The error's entity class must have a spec, and its component name must resolve to an
        // element of it; otherwise nothing is highlighted.
        Class cls = error.getEntity().getClass();
        Spec spec = mapClassToSpec.get(cls);
        if (spec == null) {
            return;
        }
        SpecElement ele = spec.get(error.getCompName());
        if (ele == null) {
            return;
        }

        for (Map.Entry<Label, EntityAndSpecEle> entry : mapLabel.entrySet()) {
            // Identity comparison, so only the labels built for this exact object are marked, even
            // if child panes show other objects of the same class.
            if (entry.getValue().entity == error.getEntity()) {
                if (entry.getValue().specEle.equals(ele)) {
                    Label lbl = entry.getKey();
                    Tooltip tooltip = new Tooltip();
                    tooltip.setText(error.getErrorMessage());
                    lbl.setTooltip(tooltip);
                    lbl.setBackground(new Background(new BackgroundFill(Color.RED, null, null)));
                }
            }
        }
    }

    /**
     * reloadRenderer on the composition registry is taken to report whether it handled the pair;
     * if it did not, the editor-renderer registry is tried.
     */
    public void refresh(Entity entity, SpecElement specElement) {
        if (!this.registryComposition.reloadRenderer(entity, specElement)) {
            this.regAER.reloadRenderer(entity, specElement);
        }
    }

    /**
     * Finds the editor registered with this renderer; with none, the element stays read-only. The
     * editor is bound to the registered entity and element before use. A stage editor opens on its
     * own with the current value, and the renderer stays in the grid. Any other editor replaces
     * the renderer in column 1 of the registered row.
     */
    public void switchToEditor(final Renderer renderer) {
        final RegistryComposition.EditorAndRendererRegistry registry = registryComposition.get(renderer);
        final Editor editor = registry.getEditor();
        if (editor == null) {
            return;
        }

        editor.bind(registry.getEntity(), registry.getSpecEle());
        activeEditor = editor;

        if (editor instanceof AbstractStageEditor) {
            AbstractStageEditor stageEditor = (AbstractStageEditor) editor;
            Object obj = this.registryComposition.getAssociatedValue(renderer);
            stageEditor.loadEditorObject(obj);
            stageEditor.show();
            stageEditor.activate();
        } else {
            renderer.beginRendererTransition();
            // add new component in runLater mode
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    GridPane grid = registry.getGrid();
                    grid.getChildren().remove(renderer.getRendererControl());
                    grid.add(editor.getEditorControl(), 1, registry.getIndex());
                    // update association value of editor
                    Object obj = EntityView.this.registryComposition.getAssociatedValue(renderer);
                    editor.loadEditorObject(obj);
                }
            });
            // queued after the swap, so the editor is loaded before
            // the transition ends and the editor is activated
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    renderer.endRendererTransition();
                }
            });
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    editor.activate();
                }
            });
        }
    }

    /**
     * Looked up by editor and entity because a mapped editor is shared across child panes, so the
     * entity picks the right row and renderer.
     */
    public void switchToRenderer(Editor editor, final Entity entity) {
        final RegistryComposition.EditorAndRendererRegistry registry = registryComposition.get(editor, entity);
        final Renderer renderer = registry.getRenderer();

        // Clearing it means validateEntity no longer force-commits this editor.
        activeEditor = null;

        // A stage editor never entered the grid, so only the renderer's value is refreshed.
        if (editor instanceof AbstractStageEditor) {
            Object obj = this.registryComposition.getAssociatedValue(editor, entity);
            renderer.loadRendererObject(obj);
        } else {
            editor.beginEditorTransition();
            // add new component in runLater mode
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    GridPane grid = registry.getGrid();
                    grid.getChildren().remove(editor.getEditorControl());
                    grid.add(renderer.getRendererControl(), 1, registry.getIndex());
                    // update association value of renderer
                    Object obj = EntityView.this.registryComposition.getAssociatedValue(editor, entity);
                    renderer.loadRendererObject(obj);
                }
            });
            // queued after the swap, so the renderer is loaded before
            // the transition ends
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    editor.endEditorTransition();
                }
            });
        }
    }

    /**
     * Records which editor-renderer validateEntity must force-commit.
     */
    void setActiveAbstractEditorRenderer(AbstractEditorRenderer editorRenderer) {
        this.activeEditorRenderer = editorRenderer;
    }
    /**
     * Does nothing when no listener is set.
     */
    void notifyCommittedEvent(SpecElement specEle) {
        if(listener != null) {
            listener.dispatch(new GUIEvent(this, EVENT_COMMITTED, specEle));
        }
    }

    /**
     * Builds one titled pane for an entity. relation and hasControlBtn are set only for child
     * panes of a stand-alone relation that shows its children; these panes may get a delete button
     * and receive clones of mapped editor-renderers and renderers, so each pane has its own
     * instance.
     */
    private TitledPane mapEntity(Entity entity, Spec spec, SpecRelation relation, boolean hasControlBtn) {
        TitledPane tp = new TitledPane();
        tp.setText(spec.getDisplayName());
        if (displayEntityToString) {
            tp.setText(tp.getText() + ": " + entity.toString());
        }
        tp.setCollapsible(collapsible);

        // A registered class pane replaces the generated grid. It is cloned per entity and
        // registers no labels, so markError cannot highlight fields inside it.
        if (mapClassToPane.containsKey(entity.getClass())) {
            AbstractClassPane classPane = null;
            try {
                classPane = mapClassToPane.get(entity.getClass()).clone();
            } catch (CloneNotSupportedException ex) {
                logger.error("", ex);
            }
            classPane.setObject(entity);
            Pane pane = classPane.getPane();

            Button btnDelete = addDeleteButtonIfNecessary(tp, entity, relation, hasControlBtn);

            BorderPane borderPane = new BorderPane();
            borderPane.setCenter(pane);
            if (btnDelete != null) {

                borderPane.setBottom(btnDelete);
            }
            tp.setContent(borderPane);

            return tp;
        } else {
            // Two columns: labels at natural width, controls in a second column that takes the
            // extra width.
            GridPane grid = new GridPane();
            ColumnConstraints column1 = new ColumnConstraints();
            ColumnConstraints column2 = new ColumnConstraints();
            column2.setHgrow(Priority.ALWAYS);
            grid.getColumnConstraints().addAll(column1, column2);
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(10, 10, 10, 10));

            // Row index; advances once per element, and the delete button goes in the row after
            // the last one.
            int i = 0;

            for (SpecElement specElement : spec.getEmbedded()) {
                String name = specElement.getName();
                Object obj = null;

                // Properties are read by value; any other element is treated as a relation and its
                // target is loaded.
                if (specElement instanceof SpecProperty) {
                    obj = entity.getPropertyValue(name);
                } else {
                    obj = entity.getRelation(name).getTarget();
                }

                // Label updates by entity and specEle
                Label lblPropName = new Label(specElement.getDisplayName());
                lblPropName.setBackground(Background.EMPTY);
                putToMapLabel(entity, specElement, lblPropName);

                grid.add(lblPropName, 0, i);

                // An optional converter from the spec; when present it replaces the converter
                // chosen by the default factories.
                StringConverter converter = spec.getStringFactoryFor(specElement);
                // First check if editor-renderer is available
                AbstractEditorRenderer editorRenderer = mapSpecToEditorRenderer.get(specElement);

                // A default editor-renderer is used only for a modifiable element with no mapped
                // editor or renderer. Otherwise the renderer path is taken: e.g. a non-modifiable
                // String property gets a TextFieldRenderer and no editor.
                if (editorRenderer == null) {
                    if (specElement.isModifiable() && mapSpecToEditor.get(specElement) == null
                            && mapSpecToRenderer.get(specElement) == null) {
                        editorRenderer = getDefaultEditorRenderer(specElement);
                    }
                } else {
                    if (hasControlBtn) {
                        try {
                            editorRenderer = (AbstractEditorRenderer) editorRenderer.clone();
                        } catch (CloneNotSupportedException ex) {
                            logger.error("AbstractEditorRenderer cannot be cloned", ex);
                        }
                    }
                }

                if (editorRenderer != null) {
                    // Registered so setEntity and refresh can reload it later.
                    regAER.register(editorRenderer, entity, specElement);
                    editorRenderer.setEntityView(this);
                    editorRenderer.allowEditor(specElement.isModifiable());
                    // Ids follow the element name, e.g. property "age" gives "re_age"; the
                    // renderer path below gives "r_age" and "e_age".
                    editorRenderer.getComponent().setId("re_" + name);
                    editorRenderer.bind(entity, specElement);
                    editorRenderer.setMode(true);
                    if (converter != null) {
                        editorRenderer.setStringConverter(converter);
                    }
                    // The value is loaded last, after binding and the converter are in place.
                    editorRenderer.loadObject(obj);
                    grid.add(editorRenderer.getComponent(), 1, i);
                    i++;
                } else {
                    // editor-renderer is not found
                    Renderer renderer = mapSpecToRenderer.get(specElement);
                    Editor editor = mapSpecToEditor.get(specElement);
                    // With no mapped renderer, a type-based default is created for this row.
                    if (renderer == null) {
                        // renderer is not found
                        renderer = getDefaultRenderer(specElement);
                    } else {
                        if (hasControlBtn) {
                            try {
                                renderer = (Renderer) renderer.clone();
                            } catch (CloneNotSupportedException ex) {
                                logger.error("Renderer cannot be cloned", ex);
                            }
                        }
                    }
                    // A default editor is created only for modifiable elements; a mapped editor is
                    // kept even when the element is not modifiable.
                    if (editor == null) {
                        if (specElement.isModifiable()) {
                            // if spec allows editor, then prepare it
                            editor = getDefaultEditor(specElement);
                        }
                    }
                    if (converter != null) {
                        renderer.setStringConverter(converter);
                        if (editor != null) {
                            editor.setStringConverter(converter);
                        }
                    }
                    Region rendererComponent = renderer.getRendererControl();
                    Region editorComponent = (editor == null ? null : editor.getEditorControl());
                    rendererComponent.setId("r_" + name);
                    if (editorComponent != null) {
                        editorComponent.setId("e_" + name);
                    }
                    renderer.loadRendererObject(obj);
                    // The grid and row are stored so switchToEditor and switchToRenderer can swap
                    // controls in this exact cell.
                    registryComposition.register(renderer, editor, entity, specElement, grid, i);
                    renderer.setEntityView(this);
                    if (editor != null) {
                        editor.bind(entity, specElement);
                        editor.setEntityView(this);
                    }
                    // Only the renderer is placed; the editor enters the grid on switchToEditor.
                    grid.add(rendererComponent, 1, i);
                    i++;
                }
            } // end of for

            // Deleted button
            Button btnDelete = addDeleteButtonIfNecessary(tp, entity, relation, hasControlBtn);
            if (btnDelete != null) {
                grid.add(btnDelete, 0, i);
            }

            tp.setContent(grid);
            return tp;
        }// end of else
    }

    /**
     * Returns a delete button only for panes with control buttons. Under SHOW_NEW the entity must
     * be, by identity, in the newly created list for the relation. Any other policy, including
     * none, enables it. The handler asks the listener first: only an explicit FALSE cancels, so a
     * null reply allows deletion. It then removes the pane from the VBox and the entity from the
     * root entity's relation collection.
     */
    private Button addDeleteButtonIfNecessary(TitledPane tp, Entity entity, SpecRelation relation, boolean hasControlBtn) {
        if (hasControlBtn) {
            boolean isDeleteBtnEnabled = false;
            if (DELETE_BUTTON_POLICY.SHOW_NEW.equals(mapDeletePolicy.get(relation))) {
                List newCreatedList = mapNewlyCreated.get(relation);
                if (newCreatedList != null) {
                    for (Object obj : newCreatedList) {
                        if (obj == entity) {
                            isDeleteBtnEnabled = true;
                            break;
                        }
                    }
                } else {
                    isDeleteBtnEnabled = false;
                }
            } else {
                isDeleteBtnEnabled = true;
            }
            if (isDeleteBtnEnabled) {
                // Text comes from the "EntityView.Delete" key of the resource bundle.
                Button btnDelete = new Button(rb.getString("EntityView.Delete"));
                btnDelete.setOnAction(new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent e) {
                        Boolean allowed = (Boolean) listener.dispatch(new GUIEvent(EntityView.this, EVENT_DELETE, entity));
                        if (Boolean.FALSE.equals(allowed)) {
                            return;
                        }
                        vbox.getChildren().remove(tp);
                        RelationCollection r = (RelationCollection) theEntity.getRelation(relation.getName());
                        r.removeTarget(entity);
                    }
                });
                return btnDelete;
            }
        }
        return null;
    }

    /**
     * Resets labels, registries and the VBox, then builds the root pane without controls. Each
     * stand-alone relation then follows. One that shows children gets a separator, an Add button
     * and a pane per current target; the other kind gets one plain pane for its single target.
     */
    private void buildComponents(T entity) {
        mapLabel = new HashMap<>();
        // Cleared at the start, so setters called afterwards force the next rebuild again.
        needRebuild = false;
        lastEntityClass = entity.getClass();
        vbox.getChildren().clear();
        // Without these resets, setEntity would reload renderers from panes no longer shown.
        this.registryComposition.reset();
        this.regAER.reset();

        Spec spec = mapClassToSpec.get(entity.getClass());
        TitledPane tp = mapEntity(entity, spec, null, false);
        rootTp = tp;
        vbox.getChildren().add(tp);

        SpecRelation[] moreRelations = spec.getStandAlone();
        // StandAlone
        if (moreRelations.length == 0) {
            return;
        }

        for (SpecRelation relation : moreRelations) {

            // Get target
            Object obj = entity.getRelation(relation.getName()).getTarget();

            if (relation.isDislayChildren()) {
                Button btnAdd = new Button(rb.getString("EntityView.Add") + relation.getDisplayName());
                btnAdd.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent e) {
                        // The listener's reply is the new object; null cancels the addition.
                        Object newObj = listener.dispatch(new GUIEvent(EntityView.this, EVENT_ADD, relation));
                        if (newObj == null) {
                            return;
                        }

                        // Recorded before mapEntity runs, because addDeleteButtonIfNecessary reads
                        // this list to apply SHOW_NEW.
                        List lst = mapNewlyCreated.get(relation);
                        if (lst == null) {
                            lst = new ArrayList<>();
                            mapNewlyCreated.put(relation, lst);
                        }
                        lst.add(newObj);

                        // Objects whose class has no spec are still recorded but get no pane.
                        Spec subSpec = mapClassToSpec.get(newObj.getClass());
                        if (subSpec != null) {
                            TitledPane pane = mapEntity((Entity) newObj, subSpec, relation, true);
                            // Appended at the end of the VBox, so a new pane appears after any
                            // later relation sections, not beside its own Add button.
                            vbox.getChildren().add(pane);
                        }
                    }
                });
                vbox.getChildren().add(new Separator());
                vbox.getChildren().add(btnAdd);
                if (obj != null) {

                    for (Object sub : (Object[]) obj) {
                        Spec subSpec = mapClassToSpec.get(sub.getClass());
                        if (subSpec != null) {
                            TitledPane pane = mapEntity((Entity) sub, subSpec, relation, true);
                            vbox.getChildren().add(pane);
                        }
                    }
                }
            } else {
                // A single target without a spec is not shown; its pane gets no control buttons.
                if (obj != null) {
                    Spec rSpec = mapClassToSpec.get(obj.getClass());
                    if (rSpec != null) {
                        vbox.getChildren().add(mapEntity((Entity) obj, rSpec, null, false));
                    }
                }
            }
        }
    }

    private void putToMapLabel(Entity en, SpecElement element, Label lbl) {
        EntityAndSpecEle tuple = new EntityAndSpecEle(en, element);
        this.mapLabel.put(lbl, tuple);
    }

    ////////// For Default Editor-Renderer, Editor, Renderer /////////////////
    public AbstractEditorRenderer getDefaultEditorRenderer(SpecElement specElement) {
        if (specElement instanceof SpecProperty) {
            SpecProperty prop = (SpecProperty) specElement;
            if (Boolean.class.equals(prop.getType())) {
                return new CheckBoxEditorRenderer();
            } else if (List.class.equals(prop.getType())) {
                return new ListViewEditorRenderer();
            } else {
                // Use TextField as default
                TextFieldEditorRenderer tf = new TextFieldEditorRenderer();
                StringConverter converter = null;
                if (Integer.class.equals(prop.getType())) {
                    converter = IntegerConverter.getConverter(true);
                } else if (Long.class.equals(prop.getType())) {
                    converter = LongConverter.getConverter(true);
                } else if (Short.class.equals(prop.getType())) {
                    converter = ShortConverter.getConverter(true);
                } else if (Float.class.equals(prop.getType())) {
                    converter = FloatConverter.getConverter(true);
                } else if (Double.class.equals(prop.getType())) {
                    converter = DoubleConverter.getConverter(true);
                }
                // Null for non-numeric types, leaving the text field without a converter.
                tf.setStringConverter(converter);
                return tf;
            }
        } else {
            SpecRelation rel = (SpecRelation) specElement;
            // Deal with SpecRelation
            if (rel.isCollection()) {
                return new ListViewEditorRenderer();
            }
        }
        return new TextFieldEditorRenderer();
    }

    /**
     * Same type rules as getDefaultEditorRenderer, producing stand-alone editors; mapEntity calls
     * it only for modifiable elements.
     */
    public AbstractEditor getDefaultEditor(SpecElement specElement) {
        if (specElement instanceof SpecProperty) {
            SpecProperty prop = (SpecProperty) specElement;
            if (Boolean.class.equals(prop.getType())) {
                return new CheckBoxEditor();
            } else if (List.class.equals(prop.getType())) {
                return new ListViewEditor();
            } else {
                // Use TextField as default
                TextFieldEditor editor = new TextFieldEditor();
                StringConverter converter = null;
                if (Integer.class.equals(prop.getType())) {
                    converter = IntegerConverter.getConverter(true);
                } else if (Long.class.equals(prop.getType())) {
                    converter = LongConverter.getConverter(true);
                } else if (Short.class.equals(prop.getType())) {
                    converter = ShortConverter.getConverter(true);
                } else if (Float.class.equals(prop.getType())) {
                    converter = FloatConverter.getConverter(true);
                } else if (Double.class.equals(prop.getType())) {
                    converter = DoubleConverter.getConverter(true);
                }
                editor.setStringConverter(converter);
                return editor;
            }
        } else {
            SpecRelation rel = (SpecRelation) specElement;
            // Deal with SpecRelation
            if (rel.isCollection()) {
                return new ListViewEditor();
            }
        }
        return new TextFieldEditor();
    }

    /**
     * Same type rules; renderers get no converter here, only one supplied by the spec in
     * mapEntity.
     */
    public AbstractRenderer getDefaultRenderer(SpecElement specElement) {
        if (specElement instanceof SpecProperty) {
            SpecProperty prop = (SpecProperty) specElement;
            if (Boolean.class.equals(prop.getType())) {
                return new CheckBoxRenderer();
            } else if (List.class.equals(prop.getType())) {
                return new ListViewRenderer();
            } else {
                // Use TextField as default
                return new TextFieldRenderer();
            }
        } else {
            SpecRelation rel = (SpecRelation) specElement;
            // Deal with SpecRelation
            if (rel.isCollection()) {
                return new ListViewRenderer();
            }
        }
        return new TextFieldRenderer();
    }
}
