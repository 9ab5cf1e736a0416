/*
 * Subclasses FileProvider without changes, inheriting its content URI file sharing.
 */
package ninja.sesame.app.edge.settings.backup;

import androidx.core.content.FileProvider;

public class BackupFileProvider extends FileProvider {
}
