/*
 * Holds one drag's data, shared by the controller and every drop target. The item constructor
 * serves normal drags, while the bitmap-only constructor marks the session pending and keeps a
 * separate GridPanel copied from the source panel. Targets record an accepted drop through
 * setDragInfo, and the controller feeds touch events to the velocity tracker used by
 * computeFlingDirection. release must come last, since it recycles the tracker.
 */
package com.garrobex.blackberrylauncher;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;

/**
 * Per-drag data: item, drag bitmap, velocity tracker, the drop info from setDragInfo, and the touch
 * point and dragged image's centre.
 */
public class DragSession {
    private LauncherItem item;
    private boolean external;
    private Bitmap dragBitmap;
    private VelocityTracker velocityTracker;
    /**
     * 0 until setDragInfo stores another value; isActive tests this.
     */
    private int state;
    private GridPanel originPanel;
    private GridPanel dropPanel;
    private boolean dragging;
    private Rect dragBounds;
    private int originIndex;
    private int flingDirection=0;
    /**
     * True only for sessions built by the bitmap-only constructor.
     */
    private boolean pending;
    /**
     * 0, 1 or 2 as passed by startDragFromItem; hasMode is true for 1 and 2, isCopyMode only for
     * 2.
     */
    private int mode;
    /**
     * Set through markComplete by cancelDrag; nothing in this class clears it.
     */
    private boolean complete;
    private int touchX,touchY,imageCenterX,imageCenterY;

    public DragSession(GridPanel target, LauncherItem item,
                       boolean external,int mode, Bitmap dragBitmap) {
        originPanel=target;
        this.item=item;
        this.external=external;
        this.mode=mode;
        this.dragBitmap=dragBitmap;
        velocityTracker=VelocityTracker.obtain();
        state=0;
    }

    /**
     * Pending session with no item; originPanel is a new GridPanel filled by copyFrom and given
     * target's page index, not target itself.
     */
    public DragSession(GridPanel target, Bitmap dragBitmap) {
        originPanel=new GridPanel.Builder().build();
        originPanel.copyFrom(target);
        originPanel.setPageIndex(target.getPageIndex());
        this.dragBitmap=dragBitmap;
        velocityTracker=VelocityTracker.obtain();
        state=0;
        pending=true;
    }

    // Fling directions: 1 up, 2 down, 3 left, 4 right
    public static int flipDirection(int direction){
        // Swaps up with down and left with right; any other value comes back unchanged.
        switch(direction){
            case 3:
                return 4;
            case 4:
                return 3;
            case 1:
                return 2;
            case 2:
                return 1;
        }
        return direction;
    }

    /**
     * Left or right give 1, up or down give 3, and any other value is returned as is.
     */
    public static int toAxis(int direction){
        switch(direction){
            case 3:
            case 4:
                return 1;
            case 1:
            case 2:
                return 3;
            default:
                return direction;
        }
    }

    /**
     * Left or right give 2, up or down give 4, and any other value is returned as is.
     */
    public static int toSide(int direction){
        switch(direction){
            case 3:
            case 4:
                return 2;
            case 1:
            case 2:
                return 4;
            default:
                return direction;
        }
    }

    public void setPoints(int touchX,int touchY,int imageCenterX,int imageCenterY){
        this.touchX=touchX;
        this.touchY=touchY;
        this.imageCenterX=imageCenterX;
        this.imageCenterY=imageCenterY;
    }

    public void addMovement(MotionEvent event){
        if(velocityTracker!=null)
            velocityTracker.addMovement(event);
    }

    /**
     * Called by a target to accept or describe a drop. f becomes the bounds the image animates
     * into, originIndex the animator resource the controller loads, and a non-zero state makes
     * isActive true.
     */
    public void setDragInfo(GridPanel target,Rect f,int originIndex, int state){
        dropPanel =target;
        dragBounds =f;
        this.originIndex=originIndex;
        this.state=state;
    }

    public void setDragging(boolean dragging){
        this.dragging=dragging;
    }

    public boolean isActive(){
        return state!=0;
    }

    public boolean isComplete(){
        return complete;
    }

    public void markComplete(){
        complete=true;
    }

    public boolean isDragging(){
        return dragging;
    }

    public boolean isExternal(){
        return external;
    }

    public boolean hasMode(){
        return mode>0;
    }

    public boolean isCopyMode(){
        return mode==2;
    }

    public LauncherItem getItem(){
        return item;
    }

    /**
     * Returns the panel the drag started in, given to the constructor.
     */
    public GridPanel getOriginPanel(){
        return originPanel;
    }

    /**
     * Returns the panel the item is dropped on, given to setDragInfo.
     */
    public GridPanel getDropPanel(){
        return dropPanel;
    }

    public Rect getBounds(){
        return dragBounds;
    }

    public int getOriginIndex(){
        return originIndex;
    }

    public Bitmap getBitmap(){
        return dragBitmap;
    }

    public VelocityTracker getVelocityTracker(){
        return velocityTracker;
    }

    /**
     * computeCurrentVelocity(1) gives pixels per millisecond, and the larger axis wins. A tie,
     * including no movement, counts as vertical: vx=-0.8 with vy=0.3 gives 3 (left), and zero
     * velocity gives 1 (up). Returns 0 after release.
     */
    public int computeFlingDirection(){
        if(velocityTracker==null)
            return 0;
        velocityTracker.computeCurrentVelocity(1);
        float vx=velocityTracker.getXVelocity(),vy=velocityTracker.getYVelocity();
        if(Math.abs(vx)>Math.abs(vy)){
            flingDirection= vx>0? 4: 3;
        }else{
            flingDirection= vy>0? 2: 1;
        }
        return flingDirection;
    }

    /**
     * Ends the session; addMovement and computeFlingDirection check for the null tracker
     * afterwards.
     */
    public void release(){
        velocityTracker.recycle();
        velocityTracker=null;
    }

    // Touch point and dragged image's centre
    public int getTouchX() {
        return touchX;
    }

    public int getTouchY() {
        return touchY;
    }

    public int getImageCenterX() {
        return imageCenterX;
    }

    public int getImageCenterY() {
        return imageCenterY;
    }

    public int getState() {
        return state;
    }

    public boolean isPending(){
        return pending;
    }
}
