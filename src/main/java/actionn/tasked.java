package actionn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Root layout that tells its listeners when the soft keyboard opens or closes, seen as the height
 * it is measured to shrinking or growing by at least a keyboard's worth.
 */
public class tasked extends RelativeLayout {

    /**
     * The threshold is in dp and is scaled by screen density. At density 2.0 the height must
     * change by 200 px.
     */
    private static final int KEYBOARD_MIN_DP = 100;

    private ArrayList<IKeyboardChanged> keyboardListeners = new ArrayList<IKeyboardChanged>();

    public tasked(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
        keyboardListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
        // getHeight is the height from the last layout. It is compared here with the height being
        // offered now.
        int actualHeight = getHeight();
        int keyboardHeight = (int) (KEYBOARD_MIN_DP * getResources().getDisplayMetrics().density);

        // Height 0 is the first layout, not a keyboard closing.
        if (actualHeight > 0) {
            if (actualHeight - proposedHeight >= keyboardHeight) {
                for (IKeyboardChanged listener : keyboardListeners) {
                    listener.onKeyboardShown();
                }
            } else if (proposedHeight - actualHeight >= keyboardHeight) {
                for (IKeyboardChanged listener : keyboardListeners) {
                    listener.onKeyboardHidden();
                }
            }
        }
        // super must run on every pass because it sets the measured size. Without it the framework
        // throws.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface IKeyboardChanged {
        void onKeyboardShown();

        void onKeyboardHidden();
    }
}
