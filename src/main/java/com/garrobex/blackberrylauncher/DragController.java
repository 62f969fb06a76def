/*
 * Runs the launcher's drag and drop: a singleton moves a floating CrossFadeImageView with the
 * finger and reports each drag phase to registered DropTarget listeners. A drag begins in
 * startDragFromItem or startDragFromView, which snapshot the source into a bitmap, create a
 * DragSession and play a lift animation. onTouchEvent then moves the image, updateHover picks the
 * current target, and on release the image animates either into the bounds a target stored through
 * setDragInfo or back through the revert animation. transitionTo keeps the order DISABLED,
 * INITIALIZING, STARTED, DROP, ENDED and back to DISABLED. Only reset and the failed-snapshot path
 * of the start methods return to DISABLED, and targets read the shared session for the touch and
 * image-centre points.
 */
package com.garrobex.blackberrylauncher;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.items.WidgetProviderItem;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter;
import com.garrobex.blackberrylauncher.data.CloneAppManager;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DragController {
    /**
     * Listener told of each drag phase. updateHover makes the target with the lowest getPriority
     * value current and never picks one reporting Integer.MAX_VALUE. That target's getColorFilter
     * tints the drag image, and null means no tint.
     */
    public interface DropTarget{
        // dragState: 0 started, 1 ended, 2 entered, 3 left, 4 moved, 5 lifted, 6 released
        public void onDragStateChanged(int dragState, DragSession session);
        public int getPriority();
        public ColorFilter getColorFilter();
    }
    private View bottomView;

    private View topView;
    /**
     * Copy-on-write, so a target may register or unregister itself while notifyTargets or
     * updateHover iterates; each loop walks a snapshot of the list.
     */
    private List<DropTarget> targets = new CopyOnWriteArrayList<DropTarget>();

    /**
     * Created by the start methods and set to null by reset.
     */
    private DragSession session;
    private DropTarget currentTarget;
    /**
     * The floating drag image, set by setViews; every drag method uses it without a null check, so
     * setViews must run before any drag starts.
     */
    private CrossFadeImageView crossFadeView;
    /**
     * Last touch point from onTouchEvent. It is stored before the state check, so the start
     * methods compute offsets from the event that began the drag.
     */
    private int touchX;
    private int touchY;
    /**
     * Touch point when startDragFromItem ran; updateHover measures its move threshold from here.
     */
    private int downX;
    private int downY;
    /**
     * Image top-left minus touch point, added to each new touch point to place the image.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Image centre minus touch point. updateDragPosition adds the touch point back to give the
     * session's image centre.
     */
    private int centerOffsetX;
    private int centerOffsetY;
    /**
     * One of the DND_STATE_ constants, changed only through transitionTo.
     */
    private int state;

    /**
     * Set once per drag by waitForLayout so only one listener is installed; reset clears it.
     */
    private View.OnLayoutChangeListener layoutChangeListener;
    private static DragController instance;
    /**
     * Location string of the panel a drag began in, from LauncherUtils.getItemLocation; reset
     * leaves it set, and only clearDropTag clears it.
     */
    private String dropTag;

    /**
     * Sets the end value of each child animator whose property begins with "scale" to the given
     * factor, leaving the other children alone. Each child must be an ObjectAnimator or the cast
     * throws. Example: an 80 px bitmap with a lift growth of 16 px gives (80+16)/80 = 1.2.
     */
    private void applyScale(AnimatorSet set, float scale){
        for(Animator anim:set.getChildAnimations()){
            ObjectAnimator objAnim=(ObjectAnimator) anim;
            if(objAnim.getPropertyName().startsWith("scale"))
                objAnim.setFloatValues(scale);
        }
    }

    /**
     * Final step of dropping a widget provider. After the new widget's host view next lays out,
     * the item is placed through the desktop fragment, and the drag image cross-fades to a
     * snapshot of the widget before reset runs. The null check keeps it to one listener per drag,
     * since reset clears the field.
     */
    private void waitForLayout(final WidgetItem item){
        View hostView=item.getHostView();
        if(hostView==null) return;
        if(layoutChangeListener==null){
            final View view=hostView;

            layoutChangeListener=new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top,int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removed first so that later layout passes do not place the item again.
                    view.removeOnLayoutChangeListener(this);
                    // If the controller has already left ENDED, for example through reset from
                    // another path, nothing is placed.
                    if(!isState(DND_STATE_ENDED)) return;
                    // The placed widget shows its resize frame.
                    ((MainActivity)view.getContext()).getDesktopFragment().placeItem(item,(GridPanel)item.getParent());
                    // If the cross-fade has already begun, the drag ends at once rather than
                    // starting a second fade.
                    if(crossFadeView.getCrossFadeProgress()>0){
                        reset();
                        return;
                    }
                    // The real widget stays hidden while the drag image fades into its snapshot,
                    // taken 500 ms later. It is shown again when the fade ends, or right away when
                    // no snapshot could be made.
                    view.setVisibility(View.INVISIBLE);
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap=IconUtils.viewToBitmap(view, 1.0f);
                            if(bitmap!=null){
                                crossFadeView.setDstBitmap(bitmap);
                                Animator animator=crossFadeView.getCrossFadeAnimator();
                                animator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        view.setVisibility(View.VISIBLE);
                                        reset();
                                    }
                                });
                                animator.start();
                            }else{
                                view.setVisibility(View.VISIBLE);
                                reset();
                            }
                        }
                    }, 500);
                }
            };
            hostView.addOnLayoutChangeListener(layoutChangeListener);
            hostView.requestLayout();
        }
    }

    /**
     * Skips when there is no session, so targets hear nothing between drags.
     */
    private void notifyTarget(DropTarget target, int dragState, DragSession session){
        if(target==null || session==null) return;
        target.onDragStateChanged(dragState,session);
    }

    private void notifyTargets(int dragState){
        // Read once, so every target in this pass gets the same session even if a callback resets
        // the controller mid-loop.
        DragSession session=this.session;
        for (DropTarget target : targets){
            notifyTarget(target,dragState,session);
        }
    }

    /**
     * Ends an accepted drop when its animation finishes, or at once from cancelDrag; ENDED is
     * reachable only from DROP, so a second call does nothing. A pending session from
     * startDragFromView has no item. If it has a drop panel and its state equals DND_STATE_ENDED,
     * that panel is emptied and panels are compacted, then reset runs. Otherwise
     * MainActivity.handleDrop gets the panels, item cell and session state, and reset is left to
     * later calls such as onItemPlaced.
     */
    private void completeDrop() {
        if(!transitionTo(DND_STATE_ENDED)) return;
        notifyTargets(1);
        if(session!=null) {
            if(session.isPending()) {
                GridPanel panel=session.getDropPanel();
                if (panel != null && session.getState()==DND_STATE_ENDED) {
                    panel.removeAll();
                    LayoutManager.getInstance().compactPanels(null);
                }
                reset();
                return;
            }

            LauncherItem item = session.getItem();
            Context context = LauncherApplication.getInstance().getCurrentActivity();
            if (context!=null){
                ((MainActivity)context).handleDrop(session.getOriginPanel(), session.getDropPanel(), item,
                        item.getCellX(), item.getCellY(), session.getState());
            }else{
                reset();
            }
        }
    }

    /**
     * Ends a drag that no target accepted, after the revert animation. An external session calls
     * LayoutManager.resetAll instead of reset, so the controller stays in ENDED here.
     */
    private void finishRevert(){
        if(!transitionTo(DND_STATE_ENDED)) return;
        notifyTargets(1);
        if(session!=null && session.isExternal()){
            LayoutManager.getInstance().resetAll();
        }else{
            reset();
        }
    }

    /**
     * Keeps the finger's grab point on the image. Example: view at (100,200), 80x80 bitmap, touch
     * at (130,220) gives offset (-30,-20) and centre offset (10,20). At touch (300,400) the image
     * sits at (270,380) and its centre at (310,420).
     */
    private void updateDragPosition() {
        crossFadeView.setTranslationX(touchX+offsetX);
        crossFadeView.setTranslationY(touchY+offsetY);
        // Targets read these points during the moved (4) notification that follows in updateHover.
        session.setPoints(touchX, touchY, touchX + centerOffsetX, touchY + centerOffsetY);
    }

    /**
     * Gives topView and bottomView the same top margin and height as bounds; their left margin and
     * width are not changed.
     */
    public void applyBounds(Rect bounds){
        FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams) topView.getLayoutParams();
        lp.topMargin=bounds.top;
        lp.height=bounds.height();
        topView.setLayoutParams(lp);
        lp=(FrameLayout.LayoutParams)bottomView.getLayoutParams();
        lp.topMargin=bounds.top;
        lp.height=bounds.height();
        bottomView.setLayoutParams(lp);
    }

    /**
     * Stores the overlay views. applyBounds and setViewsVisible change topView and bottomView, and
     * the rest of the class moves crossFadeImageView.
     */
    public void setViews(CrossFadeImageView crossFadeImageView,View topView, View bottomView) {
        crossFadeView=crossFadeImageView;
        this.topView=topView;
        this.bottomView=bottomView;
    }

    /**
     * Final step after an item is placed, acting only while ENDED. A widget (type 5) placed from a
     * dragged widget provider (type 998) waits for its host view's layout so it can cross-fade
     * into it; any other item ends the drag with reset.
     */
    public void onItemPlaced(LauncherItem item){
        if(!isState(DND_STATE_ENDED)) return;
        // a widget placed from a dragged widget provider
        if(item.getItemType()==5 && session.getItem().getItemType()==998){
            waitForLayout((WidgetItem) item);
        }else{
            reset();
        }
    }

    /**
     * Hidden views use GONE, so they take no layout space.
     */
    public void setViewsVisible(boolean topVisible, boolean bottomVisible){
        topView.setVisibility(topVisible?View.VISIBLE:View.GONE);
        bottomView.setVisibility(bottomVisible?View.VISIBLE:View.GONE);
    }

    /**
     * Returns false only while DISABLED; otherwise it consumes the event. MOVE records velocity
     * and updates hover, UP moves to DROP and animates the result, and CANCEL calls cancelDrag.
     */
    public boolean onTouchEvent(MotionEvent motionEvent){
        touchX=Math.round(motionEvent.getX());
        touchY=Math.round(motionEvent.getY());
        if(isState(DND_STATE_DISABLED)) return false;
        int action=motionEvent.getAction()&MotionEvent.ACTION_MASK;
        switch(action){
            case MotionEvent.ACTION_MOVE: {
                session.addMovement(motionEvent);
                updateHover();
                break;
            }
            case MotionEvent.ACTION_UP:{
                updateHover();
                // Succeeds only from INITIALIZING or STARTED; a drop already running or ended just
                // consumes the event.
                if(!transitionTo(DND_STATE_DROP))
                    return true;
                // 6 = released.
                notifyTargets(6);
                // Active means a target stored a non-zero state through setDragInfo, accepting the
                // drop; otherwise the image plays the revert animation.
                if(session.isActive()){
                    final Context context = LauncherApplication.getInstance().getCurrentActivity();
                    if(context!=null){
                        final ItemBase item=(ItemBase)session.getItem();
                        Animator crossfader=null;
                        // If the item's id matches MainActivity's pending widget id, the drag
                        // image cross-fades to a snapshot of that widget view, which is then
                        // detached from its parent. When there is no pending view, the pending
                        // flag is cleared instead.
                        if(!session.isPending()){
                            long widgetId=item.getId();
                            if(widgetId == ((MainActivity)context).getPendingWidgetId()) {
                                Bitmap bitmap=null;
                                AppWidgetHostView view=((MainActivity)context).getPendingWidgetView();
                                if(view!=null){
                                    bitmap=IconUtils.viewToBitmap(view, 1.0f);
                                    if(view.getParent() instanceof ViewGroup)
                                        ((ViewGroup)view.getParent()).removeView(view);
                                }else{
                                    ((MainActivity)context).setWidgetPending(false);
                                }
                                if(bitmap!=null){
                                    crossFadeView.setDstBitmap(bitmap);
                                    crossfader=crossFadeView.getCrossFadeAnimator();
                                }
                            }
                        }
                        // originIndex from setDragInfo is passed as an animator resource id, so
                        // accepting targets must store one there.
                        AnimatorSet set=(AnimatorSet) AnimatorInflater.loadAnimator(context,session.getOriginIndex());
                        if(crossfader!=null){
                            AnimatorSet crossFadeAnim=new AnimatorSet();
                            crossFadeAnim.playTogether(set,crossfader);
                            set=crossFadeAnim;
                        }
                        // The view is re-laid out at bounds.left/top with the bounds size, and the
                        // translation keeps its centre in place. Example: translation 100, width
                        // 80, bounds left 300 and width 160 give 100-300+(80-160)/2 = -240. The
                        // new left is 300-240 = 60 and the centre 60+80 = 140, the same as the old
                        // 100+40.
                        Rect bounds=session.getBounds();
                        if(bounds!=null){
                            crossFadeView.setTranslationX(crossFadeView.getTranslationX()-bounds.left+(crossFadeView.getWidth()-bounds.width())/2);
                            crossFadeView.setTranslationY(crossFadeView.getTranslationY()-bounds.top+(crossFadeView.getHeight()-bounds.height())/2);
                            // Keeps the visual size at least as large as before on both axes.
                            // Example: 80 px at scale 1.2 shows 96 px; a 160 px bound gives 96/160
                            // = 0.6, and 160*0.6 = 96.
                            float scale=Math.max((crossFadeView.getWidth()*crossFadeView.getScaleX())/bounds.width(),(crossFadeView.getHeight()*crossFadeView.getScaleY())/bounds.height());
                            crossFadeView.setScaleX(scale);
                            crossFadeView.setScaleY(scale);
                            FrameLayout.LayoutParams flp=(FrameLayout.LayoutParams)crossFadeView.getLayoutParams();
                            flp.leftMargin=bounds.left;
                            flp.topMargin=bounds.top;
                            flp.width=bounds.width();
                            flp.height=bounds.height();
                            crossFadeView.setLayoutParams(flp);
                        }
                        set.setTarget(crossFadeView);
                        set.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // A session still marked dragging when the animation ends is first
                                // passed to the drop bar's remove target. The target is
                                // highlighted, its filter tints the image and a second animation
                                // plays, and only then does the drop complete.
                                if(session!=null && session.isDragging()){
                                    final DropBar bar=((MainActivity)context).getDropBar();
                                    bar.highlightTarget(bar.getRemoveTarget());
                                    crossFadeView.setColorFilter(bar.getActiveFilter());
                                    AnimatorSet set=(AnimatorSet) AnimatorInflater.loadAnimator(context,R.animator.drag_drop_on_bar);
                                    set.setTarget(crossFadeView);
                                    set.addListener(new AnimatorListenerAdapter(){
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            bar.resetAllTargets();
                                            completeDrop();
                                        }
                                    });
                                    set.start();
                                }else{
                                    completeDrop();
                                }
                            }
                        });
                        set.start();
                    }else{
                        Logger.warnMessage("Context is null.");
                    }
                }else{
                    final Context context = LauncherApplication.getInstance().getCurrentActivity();
                    if(context!=null) {
                        AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.drag_drop_revert);
                        set.setTarget(crossFadeView);
                        set.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                finishRevert();
                            }
                        });
                        set.start();
                    }else{
                        Logger.warnMessage("Context is null.");
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:{
                // Cancels, or finishes a drop already animating.
                cancelDrag();
                break;
            }
        }
        return true;
    }

    /**
     * Starts a drag of a whole view, snapshot at overviewScalePercentage/100 of its size; for
     * example, 50 gives half size. The session is pending and keeps a copy of panel but no item.
     * canDrop is false for it, so hover follows the finger from the first move, and completeDrop
     * takes its pending path. Returns false if another drag holds the state or there is no
     * activity.
     */
    public boolean startDragFromView(View dragView,GridPanel panel){
        Context context = LauncherApplication.getInstance().getCurrentActivity();
        if(context==null){
            Logger.warnMessage("Context is null.");
            return false;
        }
        if(!transitionTo(DND_STATE_INITIALIZING)) return false;
        dragView.setPressed(false);
        int targetWidth,targetHeight;
        float scalePercentage=context.getResources().getInteger(R.integer.overviewScalePercentage)/100.0f;
        Bitmap b=IconUtils.viewToBitmap(dragView, scalePercentage);
        // transitionTo moves one step at a time, so a failed snapshot walks INITIALIZING, DROP,
        // ENDED and DISABLED to leave the controller idle.
        if(b==null){
            transitionTo(DND_STATE_DROP);
            transitionTo(DND_STATE_ENDED);
            transitionTo(DND_STATE_DISABLED);
            return false;
        }
        int[] pos=new int[2];
        dragView.getLocationOnScreen(pos);
        targetWidth=b.getWidth();
        targetHeight=b.getHeight();
        crossFadeView.setSrcBitmap(b);
        // Offsets use the touch point from the last onTouchEvent; updateDragPosition shows a
        // worked example.
        offsetX=pos[0]-touchX;
        offsetY=pos[1]-touchY;
        centerOffsetX=pos[0]+targetWidth/2-touchX;
        centerOffsetY=pos[1]+targetHeight/2-touchY;
        // Must exist before updateDragPosition, which writes the points into it.
        session=new DragSession(panel, b);
        updateDragPosition();
        // Zero margins at the bitmap's size, so the translation alone positions the image.
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams) crossFadeView.getLayoutParams();
        params.leftMargin=0;
        params.topMargin=0;
        params.width=targetWidth;
        params.height=targetHeight;
        crossFadeView.setLayoutParams(params);
        crossFadeView.setVisibility(View.VISIBLE);
        // Started (0) is sent while still INITIALIZING, then hover is computed at the start point.
        notifyTargets(0);
        updateHover();
        AnimatorSet set=(AnimatorSet)AnimatorInflater.loadAnimator(context,R.animator.drag_lift);
        float sizeIncrease=context.getResources().getDimensionPixelSize(R.dimen.lift_growth_size);
        applyScale(set,(b.getWidth()+sizeIncrease)/b.getWidth());
        set.setTarget(crossFadeView);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Fails if the finger lifted during the lift animation, since INITIALIZING may go
                // straight to DROP; lifted (5) is then not sent.
                if(!transitionTo(DND_STATE_STARTED)) return;
                notifyTargets(5);
            }
        });
        set.start();
        return true;
    }

    /**
     * Starts a drag of the item at position in panel, working on the object returned by
     * item.copy(). Returns false with no state change when the item or its copy is null or there
     * is no activity, and also when another drag holds the state. external is kept in the session
     * and makes finishRevert call LayoutManager.resetAll.
     */
    public boolean startDragFromItem(ViewableAdapter.ViewableHolder dragView,GridPanel panel,int position,boolean external){
        LauncherItem item=panel.getViewable(position);
        if(item==null)
            return false;
        item=item.copy();
        if(item==null)
            return false;
        final Context context = LauncherApplication.getInstance().getCurrentActivity();
        if (context == null) {
            Logger.warnMessage("Context is null.");
            return false;
        }
        if(!transitionTo(DND_STATE_INITIALIZING)) return false;
        dragView.itemView.setPressed(false);
        int[] pos=new int[2];
        Bitmap b=dragView.createIconBitmap();
        dragView.getScreenLocation(pos);
        // Same four-step return to DISABLED as in startDragFromView.
        if(b==null){
            transitionTo(DND_STATE_DROP);
            transitionTo(DND_STATE_ENDED);
            transitionTo(DND_STATE_DISABLED);
            return false;
        }
        int targetWidth=b.getWidth();
        int targetHeight=b.getHeight();

        // widget provider: fit the icon to the widget's cell span
        if(item.getItemType()==998){
            MainActivity mainActivity=((MainActivity) context);
            int w=mainActivity.getCellWidth()*item.getSpanX();
            int h=mainActivity.getCellHeight()*item.getSpanY();
            float scale= Math.max(((float) b.getWidth()) / w,((float) b.getHeight()) / h);
            targetWidth=(int)(w*scale);
            targetHeight=(int)(h*scale);
            pos[0]+=(b.getWidth()-targetWidth)/2;
            pos[1]+=(b.getHeight()-targetHeight)/2;
            crossFadeView.startCrossFade(b, targetWidth, targetHeight);
        }else {
            crossFadeView.setSrcBitmap(b);
        }
        // Start point for the hover threshold in updateHover.
        downX=touchX;
        downY=touchY;
        offsetX=pos[0]-touchX;
        offsetY=pos[1]-touchY;
        centerOffsetX=pos[0]+targetWidth/2-touchX;
        centerOffsetY=pos[1]+targetHeight/2-touchY;

        // Becomes the session's mode. It is 0 unless every check below holds; then it is 2 if the
        // package is reported installed, else 1, so DragSession.isCopyMode is true only for 2.
        int existingState=0;
        if(!LauncherUtils.isDeviceOwner() && item.getItemType()==0){
            Shortcut shortcut=(Shortcut)item;
            UserHandle userHandle=Process.myUserHandle();
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            long serial= shortcut.getUserSerial();
            if(serial==0 && serial==userManager.getSerialNumberForUser(userHandle)){
                CloneAppManager cloneAppManager=((MainActivity)context).getCloneAppManager();
                String packageName=shortcut.getPackageName();
                if(cloneAppManager!=null && cloneAppManager.hasParallelApp(packageName)){
                    existingState=cloneAppManager.hasInstalledPackage(packageName)?
                            2:
                            1;
                }
            }
        }

        session=new DragSession(panel, item, external,existingState, b);
        dropTag=LauncherUtils.getItemLocation(panel);
        updateDragPosition();
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams) crossFadeView.getLayoutParams();
        params.leftMargin=0;
        params.topMargin=0;
        params.width=targetWidth;
        params.height=targetHeight;
        crossFadeView.setLayoutParams(params);
        crossFadeView.setVisibility(View.VISIBLE);
        notifyTargets(0);
        updateHover();
        AnimatorSet set=(AnimatorSet)AnimatorInflater.loadAnimator(context,R.animator.drag_lift);
        float sizeIncrease=context.getResources().getDimensionPixelSize(R.dimen.lift_growth_size);
        // Growth is measured against the icon bitmap's width, also for widget providers whose
        // image is resized.
        applyScale(set,(b.getWidth()+sizeIncrease)/b.getWidth());
        set.setTarget(crossFadeView);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!transitionTo(DND_STATE_STARTED)) return;
                // A widget provider is prepared with MainActivity only after the lift ends and the
                // state reaches STARTED.
                if(session.getItem().getItemType()==998){
                    ((MainActivity)context).prepareWidgetProvider((WidgetProviderItem) session.getItem());
                }
                notifyTargets(5);
            }
        });
        set.start();
        return true;
    }

    /**
     * True only for items of type 0 while INITIALIZING or STARTED; updateHover uses it to decide
     * whether the move threshold applies.
     */
    boolean canDrop(ItemBase item) {
        if(item==null) return false;
        if(!isState(DND_STATE_STARTED) && !isState(DND_STATE_INITIALIZING)) return false;
        return item.getItemType()==0;
    }

    /**
     * The states in order; transitionTo allows only the steps between them that it lists.
     */
    private static final int DND_STATE_DISABLED =0;
    public static final int DND_STATE_INITIALIZING =1;
    public static final int DND_STATE_STARTED =2;
    public static final int DND_STATE_DROP =3;
    public static final int DND_STATE_ENDED =4;

    /**
     * A target added while STARTED gets a started (0) call at once, so it matches targets present
     * when the drag began. Adding the same target twice keeps both entries.
     */
    public boolean addTarget(DropTarget target) {
        if(isState(DND_STATE_STARTED)){
            notifyTarget(target,0,session);
        }
        return targets.add(target);
    }

    public void clearDropTag(){
        dropTag=null;
    }

    /**
     * Allowed steps: DISABLED to INITIALIZING, INITIALIZING to STARTED or DROP, STARTED to DROP,
     * DROP to ENDED, ENDED to DISABLED. Any other request, including the current state, returns
     * false and changes nothing, so repeated calls are ignored.
     */
    public boolean transitionTo(int state){
        boolean result=false;
        switch(this.state){
            case DND_STATE_DISABLED: result=state==DND_STATE_INITIALIZING; break;
            case DND_STATE_INITIALIZING: result=state==DND_STATE_STARTED || state==DND_STATE_DROP; break;
            case DND_STATE_STARTED: result=state==DND_STATE_DROP; break;
            case DND_STATE_DROP: result=state==DND_STATE_ENDED; break;
            case DND_STATE_ENDED: result=state==DND_STATE_DISABLED; break;
        }
        if(result) this.state=state;
        return result;
    }

    public boolean removeTarget(DropTarget target) {
        return targets.remove(target);
    }

    public boolean isState(int state){
        return this.state==state;
    }

    public String getDropTag(){
        return dropTag;
    }

    /**
     * Works only while INITIALIZING or STARTED: it moves the image, sends moved (4), picks the
     * current target and tints the image. For items canDrop accepts, nothing happens until the
     * finger leaves a box a quarter of the image's size around the down point; an 80x80 image
     * needs a move of more than 20 px. Crossing that box also pops a shown ShortcutPopupFragment
     * off the back stack.
     */
    public void updateHover(){
        if(!isState(DND_STATE_STARTED) && !isState(DND_STATE_INITIALIZING)) return;
        ItemBase item=(ItemBase) session.getItem();
        if(canDrop(item)){
            int cellWidth = crossFadeView.getWidth() / 4, cellHeight = crossFadeView.getHeight() / 4;
            if (Math.abs(touchX - downX) > cellWidth || Math.abs(touchY - downY) > cellHeight) {
                Context context = LauncherApplication.getInstance().getCurrentActivity();
                if (context == null) {
                    Logger.warnMessage("Context is null.");
                    return;
                }
                FragmentManager fm = ((MainActivity) context).getFragmentManager();
                Fragment f = fm.findFragmentByTag(ShortcutPopupFragment.TAG);
                if (f != null) {
                    fm.popBackStack();
                }
                crossFadeView.setVisibility(View.VISIBLE);
            } else {
                return;
            }
        }else{
            crossFadeView.setVisibility(View.VISIBLE);
        }
        updateDragPosition();
        notifyTargets(4);
        // Strict less-than keeps the earlier target when priorities are equal.
        DropTarget selectedDropTarget=null;
        for(DropTarget d:targets){
            int priority=d.getPriority();
            if(selectedDropTarget !=null && priority<selectedDropTarget.getPriority()){
                selectedDropTarget=d;
            }else if(selectedDropTarget ==null && priority<Integer.MAX_VALUE){
                selectedDropTarget=d;
            }
        }
        // On a change, the old target is told left (3) before the new one hears entered (2).
        if(currentTarget!= selectedDropTarget){
            if(currentTarget!=null){
                notifyTarget(currentTarget,3,session);
            }
            if(selectedDropTarget!=null){
                notifyTarget(selectedDropTarget,2,session);
            }
            currentTarget= selectedDropTarget;
        }
        ColorFilter filter = currentTarget!=null?currentTarget.getColorFilter():null;
        // The filter is only set again when its object differs from the current one.
        if(crossFadeView.getColorFilter()!=filter){
            crossFadeView.setColorFilter(filter);
        }
    }

    /**
     * During the drop animation it finishes the drop at once. Otherwise it steps to DROP, which
     * works only from INITIALIZING or STARTED, and then to ENDED. It marks the session complete,
     * sends ended (1) and resets the layout, but does not call reset, so the state stays ENDED.
     * From DISABLED or ENDED it does nothing.
     */
    public void cancelDrag(){
        if(isState(DND_STATE_DROP)){
            Logger.debugMessage("Drop was in progress. Finish it immediately!");
            completeDrop();
            return;
        }
        transitionTo(DND_STATE_DROP);
        if(!transitionTo(DND_STATE_ENDED)) return;
        session.markComplete();
        notifyTargets(1);
        LayoutManager.getInstance().resetAll();
    }

    /**
     * Returns to DISABLED only from ENDED, clearing the image, current target, session and
     * listener. session.release recycles the velocity tracker, so that session must not be used
     * afterwards.
     */
    public void reset(){
        if(!transitionTo(DND_STATE_DISABLED)) return;
        crossFadeView.setVisibility(View.GONE);
        crossFadeView.setScaleX(1.0f);
        crossFadeView.setScaleY(1.0f);
        crossFadeView.setAlpha(1.0f);
        crossFadeView.setColorFilter(null);
        crossFadeView.setSrcBitmap(null);
        crossFadeView.setDstBitmap(null);
        currentTarget =null;
        session.release();
        session=null;
        layoutChangeListener=null;
        Context context = LauncherApplication.getInstance().getCurrentActivity();
        if(context!=null) ((MainActivity)context).setDragInProgress(false);
    }

    private DragController(){

    }

    /**
     * Created on first call; every caller shares this one controller.
     */
    public static DragController getInstance(){
        if(instance==null) instance=new DragController();
        return instance;
    }
}
