/*
 * Writes a switch's checked state to a boolean preference. When a change listener is supplied, it
 * is unregistered during the write and registered again afterwards, so it is not told about this
 * listener's own write.
 */
package ninja.sesame.app.edge.settings;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import app.util.PrefsUtils;

class PrefToggleListener implements CompoundButton.OnCheckedChangeListener {
    protected final String prefKey;
    protected final SharedPreferences.OnSharedPreferenceChangeListener changeListener;

    public PrefToggleListener(String prefKey) {
        // With no change listener, the write happens with no unregister or register step.
        this(prefKey, null);
    }

    public PrefToggleListener(String prefKey, SharedPreferences.OnSharedPreferenceChangeListener changeListener) {
        this.prefKey = prefKey;
        this.changeListener = changeListener;
    }

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // unregister the listener while the preference is written
        if(changeListener != null) {
            // Unregistering first means onSharedPreferenceChanged will not run for the value
            // written on the next step.
            PrefsUtils.unregisterListener(changeListener);
        }

        PrefsUtils.putBooleanDefault(prefKey, isChecked);

        if(changeListener != null) {
            // Registers again even if the listener was not registered before this call.
            PrefsUtils.registerListener(changeListener);
        }
    }
}
