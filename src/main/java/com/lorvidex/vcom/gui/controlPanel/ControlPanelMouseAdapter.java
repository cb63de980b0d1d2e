/*
 * Lets the user move and resize the control panel frame with the mouse, and opens a popup menu on
 * the platform's popup trigger. A left-button press records the press point and classifies it with
 * getPointType as an edge zone, a corner zone or NONE. mouseDragged then either moves the frame or
 * resizes it from that zone. mouseReleased ends the gesture, saves the location after a move and
 * clears the shared state. mouseMoved uses the same classification to show a matching resize
 * cursor, and all gesture handling is skipped while the frame is maximized in both directions.
 */
package com.lorvidex.vcom.gui.controlPanel;

import com.lorvidex.vcom.util.PreferenceManager;
import com.lorvidex.vcom.util.PreferenceManager.PreferenceType;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.BitSet;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;

/**
 * Control Panel mouse adapter.
 */
public class ControlPanelMouseAdapter extends MouseAdapter {
    private ControlPanelFrame parentFrame; // Reference to our parent object.
    /**
     * Press point in frame coordinates, set on each left-button press and cleared on release.
     * Moves measure every drag against it without updating it, because the frame follows the
     * cursor and the grabbed point stays at the same frame-relative position.
     */
    private Point dragOrigin = null;
    /**
     * Non-null only during a resize, where it is the reference point for the delta. The east and
     * south edges, which move away from the frame origin, advance it to the cursor after each
     * applied step; west and north leave it at the press point.
     */
    private Point growOrigin = null;
    private JPopupMenu popupMenu;
    /**
     * The zone lies inside the frame: 0 to 9 pixels from the left or top, and the last 10 pixels
     * up to and including the width or height on the right or bottom.
     */
    private static final int edgeTolerance = 10; // Allow for the user to grab the edge of the window plus or minus X pixels.

    enum PointType {
        NORTH,
        SOUTH,
        EAST,
        WEST,
        CORNER_NW,
        CORNER_NE,
        CORNER_SW,
        CORNER_SE,
        NONE
    };
    /**
     * Zone of the current left-button press. Null means no gesture is in progress, so mouseDragged
     * does nothing.
     */
    private PointType mouseDragPointType = null;

    /**
     * The constructor takes the frame that makes reference to this object.
     * @param parentFrame
     */
    ControlPanelMouseAdapter(ControlPanelFrame parentFrame, JPopupMenu popupMenu) {
        this.parentFrame = parentFrame;
        this.popupMenu = popupMenu;
    }

    /**
     * Utility method to determine the point type where a mouse event occured.
     * @param p
     * @return
     */
    private PointType getPointType(Point p) {
        // Sets one bit for each edge zone the point falls in, then resolves the bits. When a small
        // frame puts a point in both zones of an axis, top wins over bottom and left wins over
        // right, and a top or bottom bit combined with left or right gives a corner. Example with
        // a 300x200 frame: (295, 5) sets TOP and RIGHT and gives CORNER_NE, (150, 195) sets only
        // BOTTOM and gives SOUTH, and (150, 100) gives NONE.
        final int TOP = 0, BOTTOM = 1, LEFT = 2, RIGHT = 3;
        BitSet bs = new BitSet(8);

        // Coordinates outside the frame, whether negative or beyond the width or height, fall in
        // no zone.
        if (p.getY() >= 0 && p.getY() < edgeTolerance) {
            bs.set(TOP);
        }
        if (p.getY() > parentFrame.getHeight() - edgeTolerance && p.getY() <= parentFrame.getHeight()) {
            bs.set(BOTTOM);
        }
        if (p.getX() >= 0 && p.getX() < edgeTolerance) {
            bs.set(LEFT);
        }
        if (p.getX() > parentFrame.getWidth() - edgeTolerance && p.getX() <= parentFrame.getWidth()) {
            bs.set(RIGHT);
        }

        if (bs.isEmpty()) {
            return PointType.NONE;
        } else if (bs.get(TOP)) {
            if (bs.get(LEFT)) {
                return PointType.CORNER_NW;
            } else if (bs.get(RIGHT)) {
                return PointType.CORNER_NE;
            } else {
                return PointType.NORTH;
            }
        } else if (bs.get(BOTTOM)){
            if (bs.get(LEFT)) {
                return PointType.CORNER_SW;
            } else if (bs.get(RIGHT)) {
                return PointType.CORNER_SE;
            } else {
                return PointType.SOUTH;
            }
        } else if (bs.get(LEFT)) {
            return PointType.WEST;
        } else { // RIGHT
            // Only the RIGHT bit can remain here, since an empty set already returned NONE.
            return PointType.EAST;
        }
    }

    /**
     * Created an overridden mouseDragged method so that we can make our frame "drag-able".
     */
	@Override
	public void mouseDragged(MouseEvent e) {
		super.mouseDragged(e);

        // The bitwise test excludes only a frame maximized in both directions. A null zone means
        // no left-button press was recorded on a non-maximized frame, so no drag is tracked.
        if ((parentFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) != JFrame.MAXIMIZED_BOTH && mouseDragPointType != null) {
            if (mouseDragPointType.equals(PointType.NONE)) {
                // Move: the delta is taken from the fixed press point. Example: grabbed at (50,
                // 40) with the cursor now at (60, 45), the frame moves by (10, 5), after which the
                // cursor is again at (50, 40) in frame coordinates.
                int deltaX = e.getX() - dragOrigin.x;
                int deltaY = e.getY() - dragOrigin.y;
                parentFrame.setLocation(parentFrame.getLocation().x + deltaX, parentFrame.getLocation().y + deltaY);
            } else {
                int deltaX = e.getX() - growOrigin.x;
                int deltaY = e.getY() - growOrigin.y;

                // Compensate for location and size changes depending on the
                // location of the mouse cursor when grab-resizing a window.
                int newWidth = parentFrame.getWidth();
                int newHeight = parentFrame.getHeight();
                int newX = parentFrame.getLocation().x;
                int newY = parentFrame.getLocation().y;

                // Each axis step applies only if the resulting size stays strictly above the
                // frame's minimum size. A rejected step is dropped, not clamped, and growOrigin is
                // not advanced, so the delta keeps growing until a later event passes the check.
                // Example: minimum width 200, width 205 and east delta -5 give 200, which is
                // ignored.
                switch (mouseDragPointType) {
                    case EAST:
                        if (parentFrame.getMinimumSize().width < parentFrame.getWidth() + deltaX) {
                            newWidth = newWidth + deltaX;

                            parentFrame.setSize(newWidth, newHeight);
                            // The right edge moved with the cursor while the frame origin stayed
                            // put, so the cursor's frame-relative x changed. Resetting the
                            // reference keeps the next delta incremental.
                            growOrigin.x = e.getX();
                        }
                        break;
                    case WEST:
                        // Dragging the left edge shrinks the width by the delta and shifts x by
                        // the same amount, so the cursor keeps its frame-relative x. Example:
                        // width 300 at x=100, pressed at x=3, cursor at x=-7: the delta of -10
                        // gives width 310 at x=90.
                        if (parentFrame.getMinimumSize().width < parentFrame.getWidth() - deltaX) {
                            newWidth = newWidth - deltaX;
                            newX = newX + (e.getX() - dragOrigin.x);

                            parentFrame.setSize(newWidth, newHeight);
                            parentFrame.setLocation(newX, newY);
                        }
                        break;
                    case NORTH:
                        // Same rule as WEST on the vertical axis: height and y change by the same
                        // delta, so the reference point is kept.
                        if (parentFrame.getMinimumSize().height < parentFrame.getHeight() - deltaY) {
                            newHeight = newHeight - deltaY;
                            newY = newY + (e.getY() - dragOrigin.y);

                            parentFrame.setSize(newWidth, newHeight);
                            parentFrame.setLocation(newX, newY);
                        }
                        break;
                    case SOUTH:
                        if (parentFrame.getMinimumSize().height < parentFrame.getHeight() + deltaY) {
                            parentFrame.setSize(parentFrame.getWidth(), parentFrame.getHeight() + deltaY);
                            growOrigin.y = e.getY();
                        }
                        break;
                    // Corners combine the edge rules axis by axis. Each axis is checked on its
                    // own, then size and location are set once from the accumulated values.
                    case CORNER_NE:
                        if (parentFrame.getMinimumSize().width < parentFrame.getWidth() + deltaX) {
                            newWidth = newWidth + deltaX;
                            growOrigin.x = e.getX();
                        }

                        if (parentFrame.getMinimumSize().height < parentFrame.getHeight() - deltaY) {
                            newHeight = newHeight - deltaY;
                            newY = newY + (e.getY() - dragOrigin.y);
                        }

                        parentFrame.setSize(newWidth, newHeight);
                        parentFrame.setLocation(newX, newY);

                        break;
                    case CORNER_NW:
                        if (parentFrame.getMinimumSize().width < parentFrame.getWidth() - deltaX) {
                            newWidth = newWidth - deltaX;
                            newX = newX + (e.getX() - dragOrigin.x);
                        }

                        if (parentFrame.getMinimumSize().height < parentFrame.getHeight() - deltaY) {
                            newHeight = newHeight - deltaY;
                            newY = newY + (e.getY() - dragOrigin.y);
                        }

                        parentFrame.setSize(newWidth, newHeight);
                        parentFrame.setLocation(newX, newY);

                        break;
                    case CORNER_SE:
                        if (parentFrame.getMinimumSize().width < parentFrame.getWidth() + deltaX) {
                            newWidth = newWidth + deltaX;
                            growOrigin.x = e.getX();
                        }

                        if (parentFrame.getMinimumSize().height < parentFrame.getHeight() + deltaY) {
                            newHeight = newHeight + deltaY;
                            growOrigin.y = e.getY();
                        }

                        // The south-east corner keeps the frame origin, so no location change is
                        // needed.
                        parentFrame.setSize(newWidth, newHeight);

                        break;
                    case CORNER_SW:
                        if (parentFrame.getMinimumSize().width < parentFrame.getWidth() - deltaX) {
                            newWidth = newWidth - deltaX;
                            newX = newX + (e.getX() - dragOrigin.x);
                        }

                        if (parentFrame.getMinimumSize().height < parentFrame.getHeight() + deltaY) {
                            newHeight = newHeight + deltaY;
                            growOrigin.y = e.getY();
                        }

                        parentFrame.setSize(newWidth, newHeight);
                        parentFrame.setLocation(newX, newY);

                        break;
                }
            }
        }
	}

    /**
     * Click event occurring inside the frame
     * @param e
     */
    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);

        // Popup triggers are checked on both press and release, because which of the two events
        // carries the trigger depends on the platform.
        if (e.isPopupTrigger()) {
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
        } else {
            if ((parentFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) != JFrame.MAXIMIZED_BOTH && e.getButton() == MouseEvent.BUTTON1) {
                // The frame is detached as its own component listener for the whole gesture and
                // reattached in mouseReleased, so its component events are not handled while the
                // gesture runs.
                parentFrame.removeComponentListener(parentFrame);

                growOrigin = null;
                mouseDragPointType = null;

                dragOrigin = e.getPoint();
                // growOrigin is set only for edge or corner presses. Its presence later tells
                // mouseReleased that the gesture was a resize.
                mouseDragPointType = getPointType(e.getPoint());
                if (!mouseDragPointType.equals(PointType.NONE)) {
                    growOrigin = e.getPoint();
                }
            }
        }
    }

    /**
     * This section clears any changes this drag tracker made to the frame.
     * @param e
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);

        if (e.isPopupTrigger()) {
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
        } else {
            if ((parentFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) != JFrame.MAXIMIZED_BOTH && e.getButton() == MouseEvent.BUTTON1) {
                // A resize ends with a direct resizeFrame call. A move or a plain click stores the
                // location in the LAST_COORDINATE preference only when it differs from the saved
                // value, so a click without movement writes nothing.
                if (growOrigin != null) {
                    // If this was an expansion, the listener may not have called itself,
                    // therefore, we need to call it now.
                    parentFrame.resizeFrame();
                } else {
                    if (!parentFrame.getLocation().equals(PreferenceManager.getPref(PreferenceType.LAST_COORDINATE))) {
                        PreferenceManager.setPref(PreferenceType.LAST_COORDINATE, parentFrame.getLocation());
                    }
                }

                // Clearing the state makes later drags do nothing until the next left-button
                // press.
                dragOrigin = null;
                growOrigin = null;
                mouseDragPointType = null;

                // Reattaches the listener removed in mousePressed.
                parentFrame.addComponentListener(parentFrame);
            }
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        super.mouseExited(e);
        // Restores the normal cursor so that a resize cursor set by mouseMoved does not stay after
        // the pointer leaves.
        parentFrame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);

        // Maps each zone to the matching AWT resize cursor. On a frame maximized in both
        // directions the cursor is left unchanged.
        if ((parentFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) != JFrame.MAXIMIZED_BOTH) {
            // We can do our analysis for the cursor.
            PointType p = getPointType(e.getPoint());

            switch (p) {
                case CORNER_NW:
                    parentFrame.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
                    break;
                case CORNER_NE:
                    parentFrame.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
                    break;
                case CORNER_SW:
                    parentFrame.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
                    break;
                case CORNER_SE:
                    parentFrame.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
                    break;
                case WEST:
                    parentFrame.setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
                    break;
                case EAST:
                    parentFrame.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
                    break;
                case NORTH:
                    parentFrame.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
                    break;
                case SOUTH:
                    parentFrame.setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
                    break;
                case NONE:
                default:
                    if (!parentFrame.getCursor().equals(Cursor.getDefaultCursor())) {
                        parentFrame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    }
                    break;
            }
        }
    }
}
