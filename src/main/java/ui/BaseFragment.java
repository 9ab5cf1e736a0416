package ui;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments (every settings screen extends it through BaseSettingsFragment).
 */
public abstract class BaseFragment extends Fragment {
}
