package obrolio.common.gui;

/**
 * Receives the events of GUI components. What the return value means depends on the event: e.g.
 * Boolean.FALSE vetoes an EntityView delete, and an EntityView add expects the new object back.
 */
public interface GUIListener {
    Object dispatch(GUIEvent e);
}
