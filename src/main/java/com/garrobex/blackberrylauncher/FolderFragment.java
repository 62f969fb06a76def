/*
 * Shows one folder's items as a paged grid over the desktop and acts as a drop target while items
 * are dragged. onCreate reads the folder id and opening point from the arguments and the cell size
 * from the desktop. onCreateView builds the views and listeners. onInitData then looks up the
 * folder, binds a DesktopPagerAdapter over its contents and calls layoutFolder to size the panel
 * and place it near the opening point. During a drag, onDragStateChanged checks the image centre
 * against the pager bounds and schedules delayed page switches near the edges. acceptDrop hands
 * the item to the layout editor and pops the fragment. Title edits are saved in onPause.
 */
package com.garrobex.blackberrylauncher;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.common.Logger;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.events.ActionPerformedEvent;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.viewable.DesktopPagerAdapter;

/**
 * Class that provides logic for the folder fragment.
 */
public class FolderFragment extends DropTargetFragment
    implements ViewPager.OnPageChangeListener, PageIndicator.PageChangeListener,
        DragController.DropTarget {
  public static final String TAG = "x";
  private static final String ARG_FOLDER_ID = "ARG_FOLDER_ID";
  private static final String ARG_FOLDER_POS_X = "ARG_FOLDER_POS_X";
  private static final String ARG_FOLDER_POS_Y = "ARG_FOLDER_POS_Y";
  private static final String ARG_CURRENT_PAGE = "ARG_CURRENT_PAGE";
  private static final String ARG_DESKTOP_CELL_HEIGHT = "ARG_DESKTOP_CELL_HEIGHT";
  private static final String ARG_DESKTOP_CELL_WIDTH = "ARG_DESKTOP_CELL_WIDTH";
  /**
   * Milliseconds a drag must stay in a pager edge zone before PageSwitchTask turns the page.
   */
  private static final int PAGE_SWITCH_DELAY = 400;
  private View.OnGenericMotionListener genericMotionListener;
  /**
   * Desktop cell size in pixels. layoutFolder subtracts half of each from the opening point to get
   * the panel's starting corner.
   */
  private int cellHeight;
  private int cellWidth;
  private int folderPadding;
  private int pagerSwitchMargin;
  private int outerMargin;
  private int rowCount = 1;
  private int columnCount = 2;
  /**
   * Sentinel values. onCreateView builds the view only when the id is above zero and both
   * coordinates are zero or more.
   */
  private long folderId = -1;
  private int folderPosX = -1;
  private int folderPosY = -1;
  private FrameLayout folderLayout;
  private ViewPager pager;
  private PageIndicator pageIndicator;
  private FolderEditText titleEdit;
  private View touchLayer;
  private FolderItem folder;
  private DesktopPagerAdapter pagerAdapter;
  private TextView.OnEditorActionListener editorListener;
  private View.OnTouchListener touchLayerListener;
  private View.OnTouchListener backgroundTouchListener;
  /**
   * Set by titleWatcher and cleared in onPause after the new title has been saved.
   */
  private boolean titleChanged = false;
  /**
   * Cleared in drag state 2 and set after the drop in state 3. While it is set, state 4 stops
   * tracking bounds and edges.
   */
  private boolean dropHandled = false;
  /**
   * folderBounds is the pager's global rect from updateTouchBounds. expandedBounds is that rect
   * grown by outerMargin on every side, and a drag that leaves it counts as outside the folder.
   */
  private Rect folderBounds = new Rect();
  private Rect expandedBounds = new Rect();
  private int currentPage;
  private boolean outsideTouch = false;
  private Handler handler = new Handler();
  /**
   * Holds at most one delayed page switch. While it is non-null no new switch is queued, and only
   * cancelPendingSwitch clears it.
   */
  private Runnable pendingSwitch;
  private final TextWatcher titleWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // The watcher can fire before onInitData has loaded the folder.
      if (folder == null) {
        return;
      }

      String newTitle = s.toString();
      // The raw text is compared but the trimmed text is stored. For example, typing "Games "
      // against the title "Games" stores "Games" and still sets titleChanged.
      if (!newTitle.equals(folder.getTitle())) {
        folder.setTitle(newTitle.trim());
        titleChanged = true;
      }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
  };
  private int scrollState;

  /**
   * Create a new instance of the fragment.
   *
   * @param pFolder    the id of the folder
   * @param pPositionX the x coordinate of the folder
   * @param pPositionY the y coordinate of the folder
   * @return the instance of the new fragment
   */
  public static FolderFragment newInstance(final long pFolder,
                                           final int pPositionX,
                                           final int pPositionY) {
    FolderFragment fragment = new FolderFragment();
    Bundle args = new Bundle();
    args.putLong(ARG_FOLDER_ID, pFolder);
    args.putInt(ARG_FOLDER_POS_X, pPositionX);
    args.putInt(ARG_FOLDER_POS_Y, pPositionY);
    fragment.setArguments(args);
    return fragment;
  }

  private void acceptDrop(final DragSession session) {
    // Stops a queued page switch so it cannot turn the pager after the drop.
    cancelPendingSwitch();
    ItemModelEditor editor = LayoutManager.getInstance().getEditor();
    editor.dropItem(session.getItem(), folder);
    closeFolder();
    // Once the folder holds fewer than two items, its last item takes the folder's own cell in the
    // parent panel. The cell is copied before placeItem so the item lands in the folder's spot.
    if (!folder.holdsSeveralItems()) {
      GridPanel parentPanel = (GridPanel) folder.getParent();
      if (parentPanel != null) {
        LauncherItem toNewLocation = folder.getLastItem();
        if (toNewLocation != null) {
          toNewLocation.setCellY(folder.getCellY());
          toNewLocation.setCellX(folder.getCellX());
          editor.dropItem(toNewLocation, folder);
          editor.placeItem(toNewLocation, parentPanel);
        }
        editor.dropItem(folder, parentPanel);
      }
    }
  }

  private void updateTouchBounds() {
    // folderBounds is refreshed even when the drag is outside, because state 4 tests it right
    // after this call.
    pager.getGlobalVisibleRect(folderBounds);
    // Outside the folder the drag may range over the whole desktop panel pager; inside, it is held
    // to the folder's bounds.
    if (outsideTouch) {
      Rect viewBounds = new Rect();
      getActivity().findViewById(R.id.panel_pager).getGlobalVisibleRect(viewBounds);
      DragController.getInstance().applyBounds(viewBounds);
    } else {
      DragController.getInstance().applyBounds(folderBounds);
    }
  }

  private void layoutFolder() {
    if (folder.getTitle() != null && folder.getTitle().length() > 0) {
      titleEdit.setText(folder.getTitle());
    }
    // Measuring with unspecified specs gives the title's natural height before it has been laid
    // out.
    titleEdit.measure(0, 0);
    final int titleHeight = titleEdit.getMeasuredHeight();
    final int count = folder.countItems();
    // calculate max row/column in this layout to help determine the dimensions of the folder.
    rowCount = FolderItem.rowCountFor(count);
    columnCount = FolderItem.columnCountFor(count);
    int pageCount = pagerAdapter.getCount();
    // With several pages the title moves to the bottom start corner and the page indicator is
    // shown. With one page the title is centred and the indicator is removed.
    if (pageCount > 1) {
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) titleEdit.getLayoutParams();
      layoutParams.gravity = Gravity.BOTTOM | Gravity.START;
      titleEdit.setLayoutParams(layoutParams);
      titleEdit.setGravity(Gravity.BOTTOM | Gravity.START);
      pageIndicator.setVisibility(View.VISIBLE);
      pageIndicator.updateMarkers(currentPage, pageCount, false);
    } else {
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) titleEdit.getLayoutParams();
      layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      titleEdit.setLayoutParams(layoutParams);
      titleEdit.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
      pageIndicator.setVisibility(View.GONE);
    }
    final Resources res = getResources();
    final DisplayMetrics displayMetrics = res.getDisplayMetrics();
    final int screenWidth = displayMetrics.widthPixels;
    final int screenHeight = displayMetrics.heightPixels;

    // Get the layout of the desktop panels
    final int[] panelSize =
        LauncherPreferences.getInstance(getActivity()).getIconLayout().computeGridSize();
    final Configuration configuration = res.getConfiguration();
    // These locals hide the cellWidth and cellHeight fields. The division is between ints. For
    // example, 360dp wide with panelSize[0] of 5 gives 360/4 = 90, which density 2.0 turns into
    // 180px.
    final int cellWidth = (int) (configuration.screenWidthDp
        / (panelSize[0] - 1) * displayMetrics.density);
    final int cellHeight = (int) (configuration.screenHeightDp
        / panelSize[1] * displayMetrics.density);
    final FrameLayout.LayoutParams layoutParams =
        (FrameLayout.LayoutParams) folderLayout.getLayoutParams();
    // Calculate the basic sizes
    final int pagerHSpace = getResources().getDimensionPixelSize(R.dimen.drag_pager_indicator_size)
        + folderPadding;
    // The width is the grid size, capped so pager-indicator space stays on both sides. For
    // example, 3 columns of 180px plus 2×16 padding is 572, under 720 − 2×40 = 640, so the width
    // is 572.
    layoutParams.width =
        Math.min(screenWidth - pagerHSpace * 2,
            columnCount * cellWidth + folderPadding * 2);
    layoutParams.height =
        Math.min(screenHeight - (folderPadding + outerMargin) * 2,
            rowCount * cellHeight + titleHeight * 2 + folderPadding * 2);
    // Adjust position of layout
    int minX = folderPosX - this.cellWidth / 2;
    // Half the desktop cell is taken from the opening point. maxY starts as the panel's top edge
    // and is later reused as its bottom edge.
    int maxY = folderPosY - this.cellHeight / 2;
    int statusBarHeight = LauncherUtils.getStatusBarHeight(getResources());

    int minYAdjusted;
    int maxX;
    // minYAdjusted holds the left edge. Take a 720px screen, pagerHSpace 40, width 572 and minX
    // 528: since 1100 > 680, the panel is pushed left to 108 and maxX becomes 680. Otherwise the
    // left edge is kept at least pagerHSpace from the screen edge.
    if (layoutParams.width + minX > screenWidth - pagerHSpace) {
      minYAdjusted = screenWidth - layoutParams.width
          - pagerHSpace;
      maxX = minYAdjusted + layoutParams.width;
    } else {
      minYAdjusted = Math.max(minX, pagerHSpace);
      maxX = minYAdjusted + layoutParams.width;
    }

    int maxYAdjusted;
    // Same clamp vertically. Take a 1280px screen, outerMargin 24, a 48px status bar, height 600
    // and a top of 800: since 1400 > 1208, the top becomes 608 and the bottom 1208. Otherwise the
    // top stays below the status bar plus padding.
    if (layoutParams.height + maxY > screenHeight
        - outerMargin - statusBarHeight) {
      maxYAdjusted = screenHeight
          - layoutParams.height - outerMargin - statusBarHeight;
      maxY = maxYAdjusted + layoutParams.height;
    } else {
      int viewMinY = statusBarHeight + this.folderPadding;
      maxYAdjusted = Math.max(maxY, viewMinY);
      maxY = maxYAdjusted + layoutParams.height;
    }

    // In right-to-left layouts the horizontal edges are mirrored against the screen width before
    // they are passed as margins.
    if (folderLayout.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
      layoutParams.setMargins(
          screenWidth - minYAdjusted,
          maxYAdjusted,
          screenWidth - maxX,
          maxY
      );
    } else {
      layoutParams.setMargins(
          minYAdjusted,
          maxYAdjusted,
          maxX,
          maxY
      );
    }
    folderLayout.setLayoutParams(layoutParams);

    final int heightOffset;
    // A single row leaves the title's height to the pager. With more rows the title's height is
    // kept free below the pager.
    if (rowCount == 1) {
      heightOffset = 0;
    } else {
      heightOffset = titleHeight;
    }

    FrameLayout.LayoutParams pagerLayoutParam =
        (FrameLayout.LayoutParams) pager.getLayoutParams();
    // The pager fills the panel's inner area, minus padding on each side and the title space.
    pagerLayoutParam.height = layoutParams.height - heightOffset
        - folderPadding * 2;
    pagerLayoutParam.width =
        layoutParams.width - folderPadding * 2;
    pagerLayoutParam.setMargins(0, 0, 0, 0);
    pager.setLayoutParams(pagerLayoutParam);
  }

  private void closeFolder() {
    // A detached fragment has no manager, so the close is only logged.
    final FragmentManager fragmentManager = getFragmentManager();
    if (fragmentManager != null) {
      // pop the fragment from a posted Runnable
      folderLayout.post(new Runnable() {
        @Override
        public void run() {
          // Runs after the current call returns, so acceptDrop finishes its editor work before the
          // fragment is popped.
          fragmentManager.popBackStack();
        }
      });
    } else {
      Logger.debugMessage("No fragment manager found, ignore it.");
    }
  }

  private void cancelPendingSwitch() {
    // Does nothing unless a switch is queued; only then are the drag edge views hidden.
    if (pendingSwitch != null) {
      handler.removeCallbacks(pendingSwitch);
      pendingSwitch = null;
      DragController.getInstance().setViewsVisible(false, false);
    }
  }

  @Override
  public void onInitData() {
    folder = (FolderItem) LayoutManager.getInstance().getItemById(folderId);
    // A missing folder, or one with fewer than two items, cannot be shown, so the fragment pops at
    // once without building the pager.
    if (folder == null || !folder.holdsSeveralItems()) {
      Logger.errorMessage("Unable to find Folder with FolderId: " + folderId
          + ", this fragment should be popped.");
      getFragmentManager().popBackStack();
      return;
    }

    pagerAdapter = new DesktopPagerAdapter(getChildFragmentManager(), folder.getContents(), this);
    pager.setAdapter(pagerAdapter);
    // The offscreen limit equals the page count, so every page of the folder stays alive while the
    // pager is shown.
    pager.setOffscreenPageLimit(pagerAdapter.getCount());
    pagerAdapter.setPanelListener(new DesktopPagerAdapter.PanelChangeListener() {
      @Override
      public void onPanelsChanged() {
        if (!isResumed()) {
          // Panel has been changed but the fragment is not resumed, ignore this event
          return;
        }
        if (!folder.holdsSeveralItems()) {
          Logger.debugMessage("The folder becomes invalid.");
          if (isResumed()) {
            closeFolder();
          }
        } else {
          if (pager != null) {
            int pageCount = pagerAdapter.getCount();
            pager.setOffscreenPageLimit(pageCount);
            // Clamps the current page after a page is removed. If the pager is on page 3 and only
            // 3 pages remain, it moves to page 2 (zero-based).
            pager.setCurrentItem(Math.max(0, Math.min(pager.getCurrentItem(), pageCount - 1)));
            currentPage = pager.getCurrentItem();
            pageIndicator.updateMarkers(currentPage, pageCount, true);
            // On reaching a single page, layoutFolder recentres the title and hides the indicator.
            if (pageCount <= 1) {
              layoutFolder();
            }
          }
        }
      }
    });
    // The target is registered and the listeners are attached before layoutFolder, which needs the
    // adapter's page count.
    registerTarget(this);
    loadContent();
    layoutFolder();
    // A page restored from saved state is used only if it still exists.
    if (currentPage < pagerAdapter.getCount()) {
      pager.setCurrentItem(currentPage);
    }
  }

  @Override
  public void onPageScrollStateChanged(int newState) {
    scrollState = newState;
    // Once the pager settles, a queued switch is dropped and DragController recomputes the hover
    // under the drag point, which now lies on a different page.
    if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
      cancelPendingSwitch();
      DragController.getInstance().updateHover();
    }
  }

  @Override
  public void onPageScrolled(int currentPosition, float offsetFraction, int offsetPixels) {

  }

  @Override
  public void onPageChanged(int oldPageCount, int newPageCount) {

  }

  @Override
  public void onDragStateChanged(int newState, DragSession session) {
    // Branches on DragController's numeric drag states.
    switch (newState) {
      case 2:
        dropHandled = false;
        break;
      case 3:
        acceptDrop(session);
        dropHandled = true;
        break;
      // Cancels any queued switch, then accepts the drop only if the drag ended outside the
      // folder.
      case 6:
        cancelPendingSwitch();
        if (outsideTouch) {
          acceptDrop(session);
        }
        break;
      case 1:
        cancelPendingSwitch();
        break;
      case 4:
        if (pager != null && !dropHandled) {
          int currentPage = pager.getCurrentItem();
          int numPages = pager.getAdapter().getCount();
          // Leaving expandedBounds widens the drag area to the desktop. Inside, the drag is held
          // to the folder and the edge zones are checked.
          if (!expandedBounds.contains(session.getImageCenterX(), session.getImageCenterY())) {
            outsideTouch = true;
            updateTouchBounds();
          } else {
            outsideTouch = false;
            updateTouchBounds();
            if (folderBounds.contains(session.getImageCenterX(), session.getImageCenterY())) {
              // Edge zone example: folderBounds.left 100 and a margin of 40 put the left zone
              // below x = 140. A centre at x 120 on page 2 queues a switch to page 1.
              if (session.getImageCenterX() < folderBounds.left + pagerSwitchMargin
                  && currentPage > 0) {
                // A queued switch is not queued again, so repeated moves inside the zone do not
                // restart the 400ms delay.
                if (pendingSwitch == null) {
                  pendingSwitch = new PageSwitchTask(currentPage - 1);
                  handler.postDelayed(pendingSwitch, PAGE_SWITCH_DELAY);
                }
                DragController.getInstance().setViewsVisible(true, false);
              } else if (session.getImageCenterX() > folderBounds.right - pagerSwitchMargin
                  && currentPage < numPages - 1) {
                if (pendingSwitch == null) {
                  pendingSwitch = new PageSwitchTask(currentPage + 1);
                  handler.postDelayed(pendingSwitch, PAGE_SWITCH_DELAY);
                }
                DragController.getInstance().setViewsVisible(false, true);
              }
            }
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void loadContent() {
    titleEdit.addTextChangedListener(titleWatcher);
    titleEdit.setOnEditorActionListener(editorListener);
    touchLayer.setOnTouchListener(touchLayerListener);
    getView().setOnTouchListener(backgroundTouchListener);
    getView().setOnGenericMotionListener(genericMotionListener);
  }

  @Override
  public void onPageSelected(int position) {
    if (pageIndicator != null) {
      pageIndicator.setActiveMarker(position);
    }
  }

  @Override
  public void releaseContent() {
    titleEdit.removeTextChangedListener(titleWatcher);
    titleEdit.setOnEditorActionListener(null);
    touchLayer.setOnTouchListener(null);
    getView().setOnTouchListener(null);
    getView().setOnGenericMotionListener(null);
  }

  @Override
  public void onRefresh() {

  }

  @Override
  public int getPriority() {
    // Returns the highest int priority while the drag is outside the folder area, and −1
    // otherwise.
    return outsideTouch ? Integer.MAX_VALUE : -1;
  }

  /**
   * Return the color filter to use while drawing, or null if none.
   */
  @Override
  public ColorFilter getColorFilter() {
    return null;
  }

  public void commitTitleEdit() {
    LauncherUtils.hideKeyboard(titleEdit);
    titleEdit.setHint(R.string.folder_name_hint_text);
    titleEdit.clearFocus();
  }

  @Override
  public void onScrollEnd() {

  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments come from newInstance. Without them the sentinels stay, and onCreateView refuses
    // to build the view.
    if (getArguments() != null) {
      folderId = getArguments().getLong(ARG_FOLDER_ID);
      folderPosX = getArguments().getInt(ARG_FOLDER_POS_X);
      folderPosY = getArguments().getInt(ARG_FOLDER_POS_Y);
    }
    if (savedInstanceState != null) {
      cellHeight = savedInstanceState.getInt(ARG_DESKTOP_CELL_HEIGHT);
      cellWidth = savedInstanceState.getInt(ARG_DESKTOP_CELL_WIDTH);
    }
    // Nonzero cell sizes from the desktop fragment take precedence over the saved ones.
    final DesktopFragment desktopFragment = (DesktopFragment) getActivity()
        .getFragmentManager()
        .findFragmentByTag(DesktopFragment.TAG);
    if (desktopFragment != null) {
      if (desktopFragment.getCellWidth() != 0) {
        cellWidth = desktopFragment.getCellWidth();
      }

      if (desktopFragment.getCellHeight() != 0) {
        cellHeight = desktopFragment.getCellHeight();
      }
    }
    if (savedInstanceState != null) {
      currentPage = savedInstanceState.getInt(ARG_CURRENT_PAGE);
    }
    // Turns horizontal touchpad flings into page changes. It is fed only by genericMotionListener.
    final GestureDetector gestureDetector =
        new GestureDetector(getActivity(),
            new GestureDetector.SimpleOnGestureListener() {
              // Returning true on down lets the detector see the rest of the gesture and makes the
              // listener consume the event.
              public boolean onDown(final MotionEvent e) {
                return true;
              }

              @Override
              public boolean onFling(final MotionEvent e1, final MotionEvent e2,
                                     final float velocityX,
                                     final float velocityY) {
                if (e1 == null || e2 == null) {
                  return false;
                }
                final int page = pager.getCurrentItem();
                // Only near-horizontal flings count. For example, a move from x 500 to x 300 with
                // enough speed goes to the next page; the reverse direction goes to the previous
                // one.
                if (Math.abs(e1.getY() - e2.getY()) <= maxOffPath) {
                  if (e1.getX() - e2.getX() > minSwipeDistance
                      && Math.abs(velocityX) > minVelocity) {
                    // ViewPager clamps an index out of range, so a fling past the first or last
                    // page stays put.
                    pager.setCurrentItem(page + 1, true);
                  } else if (e2.getX() - e1.getX() > minSwipeDistance
                      && Math.abs(velocityX) > minVelocity) {
                    pager.setCurrentItem(page - 1, true);
                  }
                }
                return true;
              }

              // These fields are set when the listener object is built, before any fling arrives.
              // The distances are converted from dp, while the velocity is used as given.
              final private Resources resources = getActivity().getResources();
              final private int minSwipeDistance =
                  (int) LauncherUtils.dpToPx((float) resources.getInteger(R.integer.ckb_swipe_min_distance));
              final private int maxOffPath =
                  (int) LauncherUtils.dpToPx((float) resources.getInteger(R.integer.ckb_swipe_max_offpath));
              final private int minVelocity =
                  resources.getInteger(R.integer.ckb_swipe_min_velocity);
            });
    genericMotionListener = new View.OnGenericMotionListener() {
      @Override
      public boolean onGenericMotion(View v, MotionEvent event) {
        // Only touchpad events go to the detector; other generic motion is left unhandled.
        if ((event.getSource() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD) {
          boolean handled = gestureDetector.onTouchEvent(event);
          if (handled) {
            if (MotionEvent.ACTION_UP == event.getAction()) {
              ActionPerformedEvent.post("ckb_scrolled",
                  ContainerType.FOLDER.toString());
            }
          }
          return handled;
        }
        return false;
      }
    };
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container,
                           final Bundle savedInstanceState) {
    // Builds nothing unless onCreate found a valid id and opening point; the null view is logged.
    if (folderId > 0 && folderPosX >= 0 && folderPosY >= 0) {
      final View view = inflater.inflate(R.layout.fragment_folder, container, false);
      folderLayout = (FrameLayout) view.findViewById(R.id.folder_layout);
      pager = (ViewPager) view.findViewById(R.id.folder_pager);
      pager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
          // Posting defers the read until after the layout pass, so getGlobalVisibleRect sees the
          // new position.
          pager.post(new Runnable() {
            @Override
            public void run() {
              updateTouchBounds();
            }
          });
        }
      });
      pager.addOnPageChangeListener(this);
      pager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
          pager.post(new Runnable() {
            @Override
            public void run() {
              updateTouchBounds();
              // Example: folderBounds from 100 to 640 with outerMargin 24 gives expandedBounds
              // from 76 to 664.
              expandedBounds.left = folderBounds.left - outerMargin;
              expandedBounds.right = folderBounds.right + outerMargin;
              expandedBounds.top = folderBounds.top - outerMargin;
              expandedBounds.bottom = folderBounds.bottom + outerMargin;
            }
          });
        }
      });
      pageIndicator = (PageIndicator) view.findViewById(R.id.page_indicator);
      pageIndicator.setPageChangeListener(this);
      folderPadding = getResources().getDimensionPixelSize(R.dimen.folder_padding);
      pagerSwitchMargin = getResources().getDimensionPixelSize(R.dimen.folder_pager_switch_margin);
      outerMargin = getResources().getDimensionPixelSize(R.dimen.folder_outer_margin);

      titleEdit = (FolderEditText) view.findViewById(R.id.folder_title);
      titleEdit.setFolder(this);
      titleEdit.setSelectAllOnFocus(true);
      // Returning false from onCreateActionMode cancels the selection action mode, so the title
      // shows no text-selection toolbar.
      titleEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
          return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
          return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
          return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

        }
      });
      editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            commitTitleEdit();
            return true;
          }
          return false;
        }
      };
      titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
          Activity activity = getActivity();
          Window window = activity.getWindow();
          if (!hasFocus) {
            // The status bar is dimmed while the title is being edited and made transparent again
            // when editing ends.
            window.setStatusBarColor(android.support.v4.content.ContextCompat.getColor(activity, android.R.color.transparent));
          } else {
            window.setStatusBarColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.background_dim));
          }
          if (view == titleEdit && view.hasFocus()) {
            titleEdit.setHint("");
            LauncherUtils.showKeyboard(titleEdit);
          }
        }
      });
      touchLayer = view.findViewById(R.id.folder_touch_layer);
      touchLayer.setElevation(folderLayout.getElevation());
      touchLayerListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
          // A touch on the layer while the title has focus only ends the edit, and the touch is
          // consumed.
          if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
              && titleEdit.hasFocus()) {
            commitTitleEdit();
            return true;
          }
          return false;
        }
      };
      backgroundTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
          if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (isVisible()) {
              // The adapter is detached before the immediate pop, so the pager lets go of its
              // pages before the fragment goes away.
              pager.setAdapter(null);
              getFragmentManager().popBackStackImmediate();
            }
          }
          // Every background touch is consumed, so none reach the views underneath.
          return true;
        }
      };
      view.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
      view.requestFocus();
      return view;
    } else {
      Logger.warnMessage("Invalid data to show folder, id=" + folderId + ", "
          + "X=" + folderPosX + ", " + "Y=" + folderPosY);
      return null;
    }
  }

  @Override
  public void onDestroyView() {
    if (pagerAdapter != null) {
      pagerAdapter.setPanelListener(null);
    }
    if (pager != null) {
      pager.removeOnPageChangeListener(this);
    }
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    // Ends any edit and hides the keyboard before the title is saved.
    if (titleEdit != null) {
      commitTitleEdit();
    }
    // The rename is saved once per pause, and only if the title changed and the folder still
    // holds two or more items.
    if (folder != null && folder.holdsSeveralItems() && titleChanged) {
      LayoutManager.getInstance()
          .renameShortcut(folder, folder.getTitle());
      titleChanged = false;
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The folder may have lost items while paused; below two items it is closed.
    if (folder != null && !folder.holdsSeveralItems()) {
      Logger.debugMessage("The folder is invalid, close it");
      closeFolder();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These values are read back in onCreate, and the page in onInitData.
    outState.putInt(ARG_DESKTOP_CELL_HEIGHT, cellHeight);
    outState.putInt(ARG_DESKTOP_CELL_WIDTH, cellWidth);
    if (pager != null) {
      outState.putInt(ARG_CURRENT_PAGE, pager.getCurrentItem());
    }
  }

  @Override
  public void onStart() {
    if (folder != null) {
      // Screen readers hear the folder's description when it opens and again when it closes.
      String folderName = LauncherUtils.getItemDescription(folder);
      pager.announceForAccessibility(getResources().getString(
          R.string.a11y_announcement_folder_open,
          folderName));
    }
    super.onStart();
  }

  @Override
  public void onStop() {
    if (folder != null) {
      String folderName = LauncherUtils.getItemDescription(folder);
      pager.announceForAccessibility(getResources().getString(
          R.string.a11y_announcement_folder_closed,
          folderName));
    }
    super.onStop();
  }

  private class PageSwitchTask implements Runnable {
    private int page;

    public PageSwitchTask(int page) {
      this.page = page;
    }

    @Override
    public void run() {
      // Does not clear pendingSwitch. The pager's return to idle calls cancelPendingSwitch, which
      // then allows the next switch.
      pager.setCurrentItem(page);
    }
  }
}
