package com.garrobex.blackberrylauncher.data;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.LauncherApplication;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * The stored form is "scale;columns;rows", e.g. "1.10;5;4". A count of 0 means the desktop default
 * from resources.
 */
public class GridSize {
  private static String separator = ";";
  private static float minScale = 0.7f;
  private static float defaultScale = 1.0f;
  private static float maxScale = 1.3f;
  private float scale;
  private int columns;
  private int rows;

  /**
   * A string without exactly three parts, or with an unparsable scale, gives scale 1.0 and default
   * counts. value must be non-null.
   */
  public GridSize(String value) {
    String[] values = value.split(separator);
    if (values.length == 3) {
      try {
        // Parsing in the US locale matches toString, so "1.10" reads back the same on any device
        // locale.
        setScale(NumberFormat.getNumberInstance(Locale.US).parse(values[0]).floatValue());
        setCellCount(Integer.parseInt(values[1]), Integer.parseInt(values[2]));
        return;
      } catch (ParseException e) {
      }
    }
    // Fall back to the default size.
    setScale(0);
    setCellCount(0, 0);
  }

  public float getScale() {
    return scale;
  }

  /**
   * Values outside 0.7 to 1.3 are replaced by 1.0, not clamped to the nearest bound; 1.5 becomes
   * 1.0.
   */
  public void setScale(float scale) {
    if ((scale >= minScale) && (scale <= maxScale)) {
      this.scale = scale;
    } else {
      this.scale = defaultScale;
    }
  }

  /**
   * Negative counts become 0, which the getters read as "use the default".
   */
  public void setCellCount(int columns, int rows) {
    if (columns < 0) {
      this.columns = 0;
    } else {
      this.columns = columns;
    }

    if (rows < 0) {
      this.rows = 0;
    } else {
      this.rows = rows;
    }
  }

  public float getMinScale() {
    return minScale;
  }

  public float getDefaultScale() {
    return defaultScale;
  }

  /**
   * Example: portrait width 1080 px, 5 columns, 144 px icon. cellWidth is 158.4 and the first
   * division is an integer one, 1080 / 5 = 216. 216 / 158.4 = 1.3636, which truncates to 1.36 and
   * is capped at 1.3.
   */
  public float computeMaxScale() {
    Context context = LauncherApplication.getAppContext();

    if (context == null) {
      return maxScale;
    }

    Resources resources = context.getResources();
    Configuration configuration = resources.getConfiguration();
    // Determine the width of each cell. Add 10% to the icon size
    // to account for the space between each item.
    float cellWidth = resources.getDimension(R.dimen.shortcut_icon_size) * 1.1f;
    int defaultColumns = getDefaultColumns();
    int columns = Math.max(resources.getInteger(R.integer.config_number_of_dock_columns), defaultColumns);
    // Compute the max scaling ratio by dividing the shorter screen dimension by
    // the number of grid columns, then round down by 2 decimal places.
    float scaling = (configuration.orientation ==
      Configuration.ORIENTATION_LANDSCAPE ? resources.getDisplayMetrics().heightPixels : resources.getDisplayMetrics().widthPixels) /
      columns / cellWidth;
    scaling = ((int) (scaling * 100)) / 100f;
    return Math.min(scaling, maxScale);
  }

  public int getColumns() {
    if (columns == 0) {
      return getDefaultColumns();
    }
    return columns;
  }

  /**
   * Raw fields are compared, so 0 columns and an explicit default column count are not equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    GridSize gridSize = (GridSize) o;

    if (Float.compare(gridSize.scale, scale) != 0) {
      return false;
    }
    if (columns != gridSize.columns) {
      return false;
    }
    return rows == gridSize.rows;

  }

  @Override
  public int hashCode() {
    int result = Float.floatToIntBits(scale);
    result = 31 * result + columns;
    result = 31 * result + rows;
    return result;
  }


  /**
   * Without a context the fallbacks are 5 columns and 4 rows.
   */
  public int getDefaultColumns() {
    Context context = LauncherApplication.getAppContext();
    // Determine the number of columns in the grid.
    return context != null ?
      context.getResources().getInteger(R.integer.config_number_of_desktop_columns) : 5;
  }

  public int getRows() {
    if (rows == 0) {
      return getDefaultRows();
    }
    return rows;
  }

  public int getDefaultRows() {
    Context context = LauncherApplication.getAppContext();
    // Determine the number of rows in the grid.
    return context != null ?
      context.getResources().getInteger(R.integer.config_number_of_desktop_rows) : 4;
  }

  /**
   * Example: 48 dp icon at scale 1.0 gives widthSp 52.8. A 14 sp font adds 30.8, so heightSp is
   * 83.6. On 411 x 683 dp that is floor(7.78) = 7 columns and floor(8.17) - 1 = 7 rows. Columns
   * never drop below 4 or the default; rows never drop below 3.
   */
  public int[] computeGridSize() {
    Context context = LauncherApplication.getAppContext();

    if (context == null) {
      return new int[]{getDefaultColumns(), getDefaultRows()};
    }

    Resources resources = context.getResources();
    Configuration configuration = resources.getConfiguration();
    float density = resources.getDisplayMetrics().density;
    // Each Grid cell will have room for an icon and a label. Each cell is surrounded by
    // padding, the height of which is 10% of the icon size.
    float widthSp = (resources.getDimension(R.dimen.shortcut_icon_size) / density) * scale * 1.1f;
    float heightSp = widthSp + ((resources
      .getDimension(R.dimen.item_font_size) / density) * 1.1f * 2f);
    int screenWidth;
    int screenHeight;
    // In landscape the axes are swapped, so the grid is always computed for portrait.
    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      screenWidth = configuration.screenHeightDp;
      screenHeight = configuration.screenWidthDp;
    } else {
      screenWidth = configuration.screenWidthDp;
      screenHeight = configuration.screenHeightDp;
    }
    int columns = Math.max((int) (screenWidth / widthSp), 4);
    int defaultColumns = getDefaultColumns();
    if(columns < defaultColumns){
        columns = defaultColumns;
    }

    // Set number of rows to floor - 1, with a minimum of 3.
    int rows = Math.max((int) (screenHeight / heightSp) - 1, 3);
    return new int[]{columns, rows};
  }

    /**
     * Checks that the grid size is achievable for a given device's screen size.
     *
     * @return true if the grid size was out-of-bounds and was clamped to an
     *     achievable size.
     */
    public boolean clampToScreen() {
        Context context = LauncherApplication.getAppContext();
        boolean clamped = false;

        if (context != null) {
            // Determine the largest achievable grid size.
            int[] gridSize = computeGridSize();

            // Clamp the number of rows/columns if the maximum rows or
            // columns is less than the current layout.
            if (gridSize[0] < getColumns() || gridSize[1] < getRows()) {
                setCellCount(Math.min(gridSize[0], getColumns()),
                    Math.min(gridSize[1], getRows()));
                clamped = true;
            }

            float maxScale = Math.max(computeMaxScale(), minScale);

            if (maxScale < this.scale) {
                // Clamp the max scale.
                setScale(maxScale);
                clamped = true;
            }
        }

        return clamped;
    }

  @Override
  public String toString() {
    // The "0.00" pattern with the US locale always writes a '.' separator, which the constructor
    // parses back.
    DecimalFormat scaleFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
    scaleFormat.applyPattern("0.00");
    return scaleFormat.format(scale) + separator + columns + separator + rows;
  }
}
