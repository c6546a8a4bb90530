/*
 * Drives EntityView, EntityList, EntityTable and the predefined editor renderers on showing
 * stages, and checks what ends up in the entities. Editors are found by the "#re_" + property name
 * ids, and labels by their property-name text. Typed text is converted, and sometimes stored,
 * before the view's result reports a bad conversion or a validator's errors. Small entity classes
 * declared here give one Integer and one Double property, and a String, a String list and one
 * single and one collection relation. Two helpers build an item shown under a given title and find
 * a property's label.
 */
package obrolio.common.gui.entity.view;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import obrolio.common.gui.FxTest;
import obrolio.common.gui.entity.EntityList;
import obrolio.common.gui.entity.EntityValidator;
import obrolio.common.gui.entity.Spec;
import obrolio.common.gui.entity.table.EntityTable;
import obrolio.common.gui.entity.view.predefined.ComboBoxEditorRenderer;
import obrolio.common.gui.entity.view.predefined.TextAreaEditorRenderer;
import obrolio.model.common.StringConverter;
import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.HBRelation;
import obrolio.model.hbn.HBRelationCollection;
import obrolio.model.hbn.PropertyField;
import obrolio.model.hbn.RelationField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class EntityViewTest {

    /**
     * Two annotated numeric properties, so typed text must convert to Integer and Double.
     */
    public static class Item extends HBAbstractEntity {
        @PropertyField(name = "count")
        private Integer count;
        @PropertyField(name = "price")
        private Double price;
    }

    /**
     * One property or relation of each kind the editor test needs: plain text, a list, a single
     * relation and a collection relation.
     */
    public static class Part extends HBAbstractEntity {
        @PropertyField(name = "name")
        private String name;
        @PropertyField(name = "words")
        private List<String> words;
        @RelationField(name = "item")
        private HBRelation<Item> item;
        @RelationField(name = "items")
        private HBRelationCollection<Item> items;
    }

    @BeforeAll
    static void startFx() {
        FxTest.start();
    }

    @Test
    public void typedValuesAreConvertedCheckedAndValidated() throws Exception {
        // Each listener event is kept as "name:value", so the assertions can read the event name
        // from the front of the string.
        List<String> committed = new ArrayList<>();
        FxTest.fx(() -> {
            // Both properties are made modifiable so their editors accept typed text.
            Spec spec = new Spec(Item.class).buildDefaultEmbedded();
            spec.get("count").setModifiable();
            spec.get("price").setModifiable();
            EntityView<Item> view = new EntityView<>(spec);
            // The listener is attached before the entity is set, so no event from loading is
            // missed.
            view.setGUIListener(e -> committed.add(e.getEventName() + ":" + e.getValue()));
            Item item = new Item();
            item.setPropertyValue("count", 3);
            view.setEntity(item);
            Stage stage = new Stage();
            stage.setScene(new Scene(view));
            stage.show();

            TextField count = (TextField) view.lookup("#re_count");
            TextField price = (TextField) view.lookup("#re_price");
            assertEquals("3", count.getText());

            // typed into the price field: converted to a Double and committed
            price.requestFocus();
            price.setText("2.5");
            // validateEntity returns true here only after "2.5" has been converted to the Double
            // 2.5 and stored, as the next line checks.
            assertTrue(view.validateEntity());
            assertEquals(2.5, item.getPropertyValue("price"));
            // The whole list is the failure message, so a wrong first event shows every event that
            // arrived.
            assertTrue(committed.get(0).startsWith(EntityView.EVENT_COMMITTED), committed.toString());

            // not a number: refused, the entity keeps its value and the label is marked
            count.requestFocus();
            count.setText("4x");
            assertFalse(view.validateEntity());
            // "4x" fails Integer conversion, so count stays the 3 set before setEntity.
            assertEquals(3, item.getPropertyValue("count"));
            // The label is found by its text "count", the property name; a tooltip appears only
            // once the field is marked.
            assertNotNull(label(view, "count").getTooltip());

            // a valid number the validator rejects: its message is shown and the save stops
            view.setEntityValidator((EntityValidator<Item>) it -> (Integer) it.getPropertyValue("count") > 10
                    ? List.of(new EntityValidator.ValidationError(it, "count", "at most 10")) : null);
            count.setText("42");
            assertFalse(view.validateEntity());
            // Conversion succeeded, so 42 is stored in the entity even though the validator then
            // rejects it and validateEntity returns false.
            assertEquals(42, item.getPropertyValue("count"));
            assertEquals("at most 10", label(view, "count").getTooltip().getText());

            stage.close();
        });
    }

    @Test
    public void listFilterHidesRowsThatAddAndRefreshStillStore() throws Exception {
        FxTest.fx(() -> {
            // The filter text is set before any item exists, so every later add and refresh must
            // go through the filter.
            EntityList list = new EntityList(e -> null);
            list.getTextField().setText("apple");
            list.itemsAdd(new ArrayList<>(List.of(titled(1, "Apple pie recipe"), titled(2, "Quicksort snippet"))));
            list.itemAdd(titled(3, "Bubble sort"));
            // A new object with the same id 2 but a new title; the last assertion shows it in
            // place of the old one, in the old position.
            list.itemRefresh(titled(2, "Quicksort snippet 2"));
            // Only "Apple pie recipe" holds "apple" ignoring case; the other two rows stay stored
            // but hidden.
            assertEquals(List.of("Apple pie recipe"), list.getListView().getItems().stream().map(Object::toString).toList());
            list.getTextField().setText("");
            // With the filter empty, all three show in insertion order, with the refreshed title
            // for id 2.
            assertEquals(List.of("Apple pie recipe", "Quicksort snippet 2", "Bubble sort"),
                    list.getListView().getItems().stream().map(Object::toString).toList());
        });
    }

    @Test
    public void editorsShowAndCommitWhatTheEntityHolds() throws Exception {
        FxTest.fx(() -> {
            Spec spec = new Spec(Part.class).buildDefaultEmbedded();
            spec.get("name").setModifiable();
            spec.get("words").setModifiable();
            // The item relation is shown as a separate standalone part rather than embedded.
            spec.addStandalone(spec.get("item"));
            // shown in brackets, and only a bracketed text converts back
            spec.setStringFactory(spec.get("name"), new StringConverter<String>() {
                public String toString(String value) {
                    return "[" + value + "]";
                }

                public String fromString(String str) throws ConversionException {
                    if (!str.startsWith("[")) {
                        throw new ConversionException(str);
                    }
                    // Drops the first and last characters: "[pie]" becomes "pie".
                    return str.substring(1, str.length() - 1);
                }
            });
            EntityView<Part> view = new EntityView<>(spec, new Spec(Item.class).buildDefaultEmbedded());
            // The name property gets a text area instead of the default editor, hence the TextArea
            // cast below.
            view.setEditorRenderer(spec.get("name"), new TextAreaEditorRenderer());
            Part part = new Part();
            part.setPropertyValue("name", "pie");
            part.setPropertyValue("words", new ArrayList<>(List.of("a", "b")));
            // The standalone relation needs a target so there is an item to show in its own pane.
            part.getRelation("item").setTarget(new Item());
            view.setEntity(part);
            Stage stage = new Stage();
            stage.setScene(new Scene(view));
            stage.show();

            // the related item of a standalone relation gets its own pane
            assertEquals(2, view.lookupAll(".titled-pane").size());

            // the area shows the converter's form, so focusing and leaving it stores the same value
            TextArea area = (TextArea) view.lookup("#re_name");
            // The converter's toString turns "pie" into "[pie]".
            assertEquals("[pie]", area.getText());
            area.requestFocus();
            assertTrue(view.validateEntity());
            // fromString("[pie]") gives "pie" back, so leaving the area unchanged stores the same
            // value; text without a leading bracket would throw instead.
            assertEquals("pie", part.getPropertyValue("name"));

            // a double click in renderer mode removes the item from the entity too
            ListView words = (ListView) ((BorderPane) view.lookup("#re_words")).getCenter();
            words.getSelectionModel().select(0);
            // A synthesized primary-button click with a click count of 2 at the origin, with no
            // modifier keys.
            words.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            // Row 0 held "a", so only "b" remains in the entity's list.
            assertEquals(List.of("b"), part.getPropertyValue("words"));

            // a window editor commits a plain object array to a collection relation
            AbstractStageEditor editor = new AbstractStageEditor() {
                public void loadEditorObject(Object object) {
                }
            };
            editor.bind(part, spec.get("items"));
            Item item = new Item();
            // toArray gives a one-element Object[], the plain array form being committed.
            editor.validateAndCommit(List.of(item).toArray());
            // The relation's target is compared element by element with an array holding the same
            // item.
            assertArrayEquals(new Object[]{item}, (Object[]) part.getRelation("items").getTarget());
            stage.close();
        });
    }

    @Test
    public void specsTablesAndCopiesKeepTheirContent() throws Exception {
        FxTest.fx(() -> {
            // Two Specs built for the same class are equal with equal hashes, so the set keeps
            // just one.
            assertEquals(1, new HashSet<>(List.of(new Spec(Item.class), new Spec(Item.class))).size());

            // binding again replaces the columns and the rows
            EntityTable table = new EntityTable(e -> null);
            table.bind(Item.class);
            table.itemsAddAll(List.of(new Item()));
            table.bind(Item.class);
            // The test expects the TableView as the second child of the table.
            TableView tableView = (TableView) table.getChildren().get(1);
            // Two columns after binding twice; if the second bind appended to the columns, there
            // would be more than two.
            assertEquals(2, tableView.getColumns().size());
            assertTrue(tableView.getItems().isEmpty());

            // a copy of a combo keeps the choices
            ComboBoxEditorRenderer combo = (ComboBoxEditorRenderer) new ComboBoxEditorRenderer<>(new String[]{"x", "y"}).clone();
            // Two choices were given but three items are expected, so the renderer adds an entry
            // of its own, and the copy has it as well.
            assertEquals(3, ((ComboBox) combo.getComponent()).getItems().size());
        });
    }

    /**
     * The anonymous subclass makes toString return the title, which is what the list shows; the id
     * lets itemRefresh match rows.
     */
    private static Item titled(long id, String title) {
        Item item = new Item() {
            @Override
            public String toString() {
                return title;
            }
        };
        item.setId(id);
        return item;
    }

    private static Label label(EntityView view, String text) {
        // get() throws when no Label has exactly this text, which fails the test.
        return (Label) view.lookupAll(".label").stream()
                .filter(n -> n instanceof Label && text.equals(((Label) n).getText())).findFirst().get();
    }
}
