/*
 * Supplies view animations loaded from the app's animation resources.
 */
package view.ui.workspace;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.gooclient.mobileeyedoor.slinex.R;

public class Animations {
    Animation DelUp,DelDown;
    /**
     * Builds a new del_down Animation on every call, using the given context.
     */
    public Animation getDownAnimation(Context context){
        return AnimationUtils.loadAnimation(context,R.anim.del_down);
    }
}
