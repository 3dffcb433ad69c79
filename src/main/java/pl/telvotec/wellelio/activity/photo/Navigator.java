/*
 * Maps each step of the photo flow to the activity that shows it and starts those activities.
 * launchPhotoAction is the usual entry point: it checks the show-hints preference and asks
 * DataManager's current visualization for a hint keyed by the step's lowercase name. If both allow
 * it, the hint screen is started with that name and the original extras; otherwise
 * launchPhotoActionWithoutHint starts the step directly. The preference reads as true until
 * setShowHints stores false.
 */
package pl.telvotec.wellelio.activity.photo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import pl.telvotec.wellelio.data.DataManager;

@Singleton
public class Navigator {
	public static final String SHOWHINTS = "settings_vis_showhints"; 
	
    public static enum Action {
        GROUPS {
            @Override
            Intent toIntent(Context context) {
                return new Intent(context, PhotoCategoryActivity.class);
            }
        },
        MODELSELECT {
            @Override
            Intent toIntent(Context context) {
                return new Intent(context, PhotoSelectorActivity.class);
            }
        },
        COLOR {
            @Override
            Intent toIntent(Context context) {
                return new Intent(context, PhotoColorActivity.class);
            }
        },
        ORIENTATION {
            @Override
            Intent toIntent(Context context) {
                return new Intent(context, PhotoOrientationActivity.class);
            }
        },
        LIGHT {
            @Override
            Intent toIntent(Context context) {
                return new Intent(context, PhotoLightActivity.class);
            }
        },
        CAMERA {
            @Override
            Intent toIntent(Context context) {
                return new Intent(context, PhotoActivity.class);
            }
        },
        /**
         * BRIGHTNESS and WHITEBALANCE both map to PhotoFilterActivity, so the Intent that toIntent
         * builds is identical for the two.
         */
        BRIGHTNESS {
            @Override
            Intent toIntent(Context context) {
                return new Intent(context, PhotoFilterActivity.class);
            }
        },
        WHITEBALANCE {
            @Override
            Intent toIntent(Context context) {
                return new Intent(context, PhotoFilterActivity.class);
            }
        },
        PREVIEW {
            @Override
            Intent toIntent(Context context) {
                return new Intent(context, PhotoFinalActivity.class);
            }
        },
        HINT {
            @Override
            Intent toIntent(Context context) {
                return new Intent(context, PhotoHintActivity.class);
            }
        };

        abstract Intent toIntent(Context context);
    }

    /**
     * Upper-cases the name and uses Enum.valueOf, so "color" gives COLOR; a name that matches no
     * constant throws IllegalArgumentException, and a null name throws NullPointerException.
     */
    public Action getActionForName(String val) {
        return Action.valueOf(val.toUpperCase());
    }

    @Inject
    Context mContext;

    @Inject
    DataManager mDataManager;

    /**
     * Starts specified action with provided extras
     * @param action
     * @param extras
     */
    public void launchPhotoAction(Action action, Bundle extras) {
        // This lowercase name is both the key for getHintFor and the HINT_ACTION extra.
        // getActionForName maps it back to the constant.
        String actionName = action.toString().toLowerCase();
        // The hint screen is used only when all three conditions hold; with no visualization
        // loaded, or no hint for this step, the step starts directly.
        if(getShowHints() && mDataManager.getVisualization() != null && mDataManager.getVisualization().getHintFor(actionName) != null)
        {
            Intent intent = Action.HINT.toIntent(mContext);
            intent.putExtra(PhotoHintActivity.HINT_ACTION, actionName);
            // The extras are stored whole as one nested Bundle under NEXT_ACTION_EXTRAS, not
            // merged into the intent's own extras as launchPhotoActionWithoutHint does.
            intent.putExtra(PhotoHintActivity.NEXT_ACTION_EXTRAS, extras);
            mContext.startActivity(intent);
        }
        else
        {
            launchPhotoActionWithoutHint(action, mContext, extras);

        }
    }

    /**
     * Returns whether hints should be shown
     */
    public boolean getShowHints() {
        // An unset key reads as true, so hints show on a fresh install.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(SHOWHINTS, true);
    }

    /**
     * Sets whether hints should be shown
     * @param b
     */
    public void setShowHints(boolean b) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // commit writes synchronously before returning, so a getShowHints call right afterwards
        // sees the new value.
        prefs.edit().putBoolean(SHOWHINTS, b).commit();
    }

    /**
     * Starts specified action with provided extras without checking for hint
     * @param action
     * @param context
     * @param extras
     */
    public void launchPhotoActionWithoutHint(Action action, Context context, Bundle extras)
    {
        // Starts from the context passed in, not the injected mContext; null extras are skipped.
        Intent intent = action.toIntent(context);
        if(extras != null) intent.putExtras(extras);
        context.startActivity(intent);
    }
}
