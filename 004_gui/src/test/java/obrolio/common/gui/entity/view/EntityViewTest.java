package obrolio.common.gui.entity.view;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import obrolio.common.gui.FxTest;
import obrolio.common.gui.entity.EntityList;
import obrolio.common.gui.entity.EntityValidator;
import obrolio.common.gui.entity.Spec;
import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.PropertyField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class EntityViewTest {

    public static class Item extends HBAbstractEntity {
        @PropertyField(name = "count")
        private Integer count;
        @PropertyField(name = "price")
        private Double price;
    }

    @BeforeAll
    static void startFx() {
        FxTest.start();
    }

    @Test
    public void typedValuesAreConvertedCheckedAndValidated() throws Exception {
        List<String> committed = new ArrayList<>();
        FxTest.fx(() -> {
            Spec spec = new Spec(Item.class).buildDefaultEmbedded();
            spec.get("count").setModifiable();
            spec.get("price").setModifiable();
            EntityView<Item> view = new EntityView<>(spec);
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
            assertTrue(view.validateEntity());
            assertEquals(2.5, item.getPropertyValue("price"));
            assertTrue(committed.get(0).startsWith(EntityView.EVENT_COMMITTED), committed.toString());

            // not a number: refused, the entity keeps its value and the label is marked
            count.requestFocus();
            count.setText("4x");
            assertFalse(view.validateEntity());
            assertEquals(3, item.getPropertyValue("count"));
            assertNotNull(label(view, "count").getTooltip());

            // a valid number the validator rejects: its message is shown and the save stops
            view.setEntityValidator((EntityValidator<Item>) it -> (Integer) it.getPropertyValue("count") > 10
                    ? List.of(new EntityValidator.ValidationError(it, "count", "at most 10")) : null);
            count.setText("42");
            assertFalse(view.validateEntity());
            assertEquals(42, item.getPropertyValue("count"));
            assertEquals("at most 10", label(view, "count").getTooltip().getText());

            stage.close();
        });
    }

    @Test
    public void listFilterHidesRowsThatAddAndRefreshStillStore() throws Exception {
        FxTest.fx(() -> {
            EntityList list = new EntityList(e -> null);
            list.getTextField().setText("apple");
            list.itemsAdd(new ArrayList<>(List.of(titled(1, "Apple pie recipe"), titled(2, "Quicksort snippet"))));
            list.itemAdd(titled(3, "Bubble sort"));
            list.itemRefresh(titled(2, "Quicksort snippet 2"));
            assertEquals(List.of("Apple pie recipe"), list.getListView().getItems().stream().map(Object::toString).toList());
            list.getTextField().setText("");
            assertEquals(List.of("Apple pie recipe", "Quicksort snippet 2", "Bubble sort"),
                    list.getListView().getItems().stream().map(Object::toString).toList());
        });
    }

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
        return (Label) view.lookupAll(".label").stream()
                .filter(n -> n instanceof Label && text.equals(((Label) n).getText())).findFirst().get();
    }
}
