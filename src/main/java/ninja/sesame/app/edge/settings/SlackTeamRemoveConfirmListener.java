/*
 * Positive-button handler of the Slack team removal dialog: it removes the team
 * SlackTeamRemoveListener last recorded, runs a Slack SyncTask on the serial executor and shows
 * the shortcuts-removed toast.
 */
package ninja.sesame.app.edge.settings;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import app.core.App;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.apps.slack.SlackCtrl;

class SlackTeamRemoveConfirmListener implements DialogInterface.OnClickListener {
   final SlackTeamRemoveListener listener;

   SlackTeamRemoveConfirmListener(SlackTeamRemoveListener listener) {
      this.listener = listener;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Read at click time, so it is the team of the dialog most recently opened.
      final SlackCtrl.TeamData selectedTeam = listener.getSelectedTeam();
      SlackCtrl.removeTeam(selectedTeam);

      new SlackCtrl.SyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

      Toast.makeText(App.context, R.string.settings_perms_shortcutsRemovedToast, Toast.LENGTH_SHORT).show();
   }
}
