/*
 * Per-image state that mixes stored values (name, display name, stars, date) with view references
 * (a ProgressBar and a delete ImageView) and download flags.
 */
package sat.terrafin.classobjects;

import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Date;

public class ImageData {
    public int isAlreadyDownloaded;
    public String imageName;
    public String nameToDisplay;
    public int stars;
    public Date dateTime;
    public String dateTimeString;
    public ProgressBar progressBar;
    public ImageView imageViewDelete;
    public boolean isDownloading;
}
