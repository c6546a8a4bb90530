package obrolio.gui.mydoc;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import obrolio.common.gui.entity.view.AbstractRenderer;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.common.entity.Tag;

/**
 * Renders a Tags[]. The tags are shown as name Hyperlinks.
 *
 */
public class TagsRenderer extends AbstractRenderer {

	private HBox hbox;
	
	private boolean noEditingLink = false;
	
	public TagsRenderer() {
		this(false);
	}
	
	/**
	 * Sets flag, noEditingLink in which case the editing Hyperlink 
	 * is not shown.
	 * @param noEditingLink
	 */
	public TagsRenderer(boolean noEditingLink) {
		hbox = new HBox();
		this.noEditingLink = noEditingLink;
	}
	
	@Override
	public Region getRendererControl() {
		return hbox;
	}

	/**
	 * obj may be null, a single Tag or a Tag[]; any other type throws ClassCastException. Clearing
	 * first makes each load replace the previous links.
	 */
	public void loadRendererObject(Object obj) {
		hbox.getChildren().clear();
		
		if (obj != null) {
			if (obj instanceof Tag) {
				constructHyperlink((Tag) obj);
			} else {
				Tag[] tags = (Tag[]) obj;

				for (Tag t : tags) {
					constructHyperlink(t);
				}
			}
		}
		
		// Added after the tag links, so the Edit link is always last.
		if (!noEditingLink) {
			Hyperlink linkEdit = new Hyperlink(MydocMain.rb.getString("EDIT"));
			linkEdit.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent e) {
					requestSwitchToEditor(); 
				}
			});
			hbox.getChildren().add(linkEdit);
		}
	}
	
	private void constructHyperlink(final Tag t) {
		// The full name is computed once here; the link target and tooltip keep it until the next
		// load.
		final String fullName = TagManager.getInstance().getFullName(t);
		Hyperlink hpl = new Hyperlink(t.getName());
		hpl.setStyle("-fx-underline: true;");
		hpl.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				MydocMain.followTag(fullName);
			}
		});
		hpl.setTooltip(new Tooltip(fullName));
		hbox.getChildren().add(hpl);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Returns a fresh renderer with this instance's noEditingLink flag and no content; the
		// links are not copied.
		return new TagsRenderer(noEditingLink);
	}

}
