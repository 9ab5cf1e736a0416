/*
 * Click handler for each Slack team's remove icon: it records the TeamData tagged on the clicked
 * view and shows a confirmation dialog whose positive button is SlackTeamRemoveConfirmListener,
 * while the negative button and cancel reuse the fragment's dialog listeners so the view
 * refreshes.
 */
package ninja.sesame.app.edge.settings;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.apps.slack.SlackCtrl;

class SlackTeamRemoveListener implements View.OnClickListener {
   final SettingsModel settings;

   private final DialogInterface.OnClickListener confirmListener;
   /**
    * One slot shared by every row; each click overwrites it, and the confirm listener reads it
    * when the remove button is pressed.
    */
   private SlackCtrl.TeamData selectedTeam;

   SlackTeamRemoveListener(SettingsModel settings) {
      this.settings = settings;
      this.confirmListener = new SlackTeamRemoveConfirmListener(this);
   }

   @Override
   public void onClick(View v) {
      final FragmentActivity context = settings.getActivity();
      if (context == null) return;

      selectedTeam = (SlackCtrl.TeamData) v.getTag();
      // A view without a TeamData tag opens no dialog.
      if (selectedTeam == null) return;

      new AlertDialog.Builder(context)
            .setMessage(settings.getString(R.string.settings_linksConfigSlack_deleteDialogMessage,
                  selectedTeam.getName()))
            .setNegativeButton(R.string.all_cancelButton, settings.getDialogClickListener())
            .setPositiveButton(R.string.all_removeButton, confirmListener)
            .setOnCancelListener(settings.getDialogCancelListener())
            .setCancelable(true)
            .show();
   }

   SlackCtrl.TeamData getSelectedTeam() {
      return selectedTeam;
   }
}
