/*
 * Finds files and folders on the device's shared and removable storage and turns the ones matching
 * the user's enabled file types into stored device-file links. scanDeviceFiles gathers root
 * directories, walks them depth-first with a stack, and asks a FileScanFilter both which entries
 * to keep and, at the end, what to do with the kept list. FileLinkBuilder is the filter shown
 * here: it decides by MIME type and category, then merges the resulting deep links with those
 * already stored under the device-files root. FileScanTask runs the scan as an AsyncTask and
 * broadcasts on success, and FileScanWorker runs it with a new FileLinkBuilder.
 */
package ninja.sesame.app.edge.apps.files;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.work.r;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import ninja.sesame.app.edge.AppContainer;
import ninja.sesame.app.edge.AppLog;
import ninja.sesame.app.edge.utils.TextFormat;
import ninja.sesame.app.edge.links.LinkMerger;
import ninja.sesame.app.edge.links.LinkRepository;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.permissions.PermissionUtils;

import org.apache.commons.b.g;

public class FileSysUtils {
    /**
     * Contract used by scanDeviceFiles: noFileTypesEnabled is asked first and, when true, the walk
     * is skipped; accept is called for each directory popped and each regular file seen;
     * processFiles receives every accepted entry once the walk ends, and its result becomes the
     * scan's result.
     */
    public interface FileScanFilter extends FileFilter {
        boolean noFileTypesEnabled();
        boolean processFiles( List<File> files );
        boolean accept( File pathname );
    }

    /**
     * Runs scanDeviceFiles in doInBackground and hands the result to onPostExecute, which
     * AsyncTask calls on the main thread; runScan and onScanComplete are protected, so a subclass
     * can replace either step.
     */
    public static class FileScanTask extends AsyncTask<Void, Void, Boolean> {

        private final FileScanFilter filter;

        public FileScanTask( FileScanFilter filter ) {
            this.filter = filter;
        }

        @Override
        protected Boolean doInBackground( Void... zoids ) {
            return runScan();
        }

        @Override
        protected void onPostExecute( Boolean pass ) {
            onScanComplete( pass );
        }

        protected Boolean runScan() {
            return scanDeviceFiles( filter );
        }

        /**
         * Only a passing scan sends the two broadcasts: a local one telling listeners that link
         * data changed, and one through the app context asking for stored data to be persisted. On
         * false nothing is sent.
         */
        protected void onScanComplete( Boolean pass ) {
            if( pass ) {
                AppContainer.localBroadcaster.sendBroadcast( new Intent( "ninja.sesame.app.action.LINK_DATA_UPDATED" )
                        .putExtra( "ninja.sesame.app.extra.DATA", "device file links updated" ) );
                AppContainer.appContext.sendBroadcast( new Intent( "ninja.sesame.app.action.STORE_PERSISTENT_DATA" ) );
            }
        }
    }

    /**
     * Returns false without scanning when the write-storage permission is missing or when either
     * phase throws; in those cases processFiles is never called. With no file types enabled it
     * skips the walk and passes an empty list to processFiles.
     */
    public static boolean scanDeviceFiles( FileScanFilter filter ) {
        List<File> files = new ArrayList<>();

        if( !PermissionUtils.hasPermission( AppContainer.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
            return false;
        }
        else if( filter.noFileTypesEnabled() ) {
            return filter.processFiles( files );
        }

        // Directories still to visit; popping from the top makes the walk depth-first.
        Stack<File> dirStack = new Stack<>();
        try {
            final long start = System.nanoTime();

            // gather starting paths
            Set<String> dirSet = new TreeSet<>();

            // primary external storage
            String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The TreeSet drops duplicate start paths, so a root reached by more than one route
            // below is pushed only once.
            dirSet.add( extPath );

            // public directories
            String[] publicTypeDirs = new String[] {
                    Environment.DIRECTORY_ALARMS,
                    Environment.DIRECTORY_DCIM,
                    Environment.DIRECTORY_DOCUMENTS,
                    Environment.DIRECTORY_DOWNLOADS,
                    Environment.DIRECTORY_MOVIES,
                    Environment.DIRECTORY_MUSIC,
                    Environment.DIRECTORY_NOTIFICATIONS,
                    Environment.DIRECTORY_PICTURES,
                    Environment.DIRECTORY_PODCASTS,
                    Environment.DIRECTORY_RINGTONES
            };
            // Public media folders are added only when they lie outside the primary storage path;
            // those inside it would normally be reached by descending from that root, so adding
            // them would visit them twice.
            for( String type : publicTypeDirs ) {
                File publicTypeDir = Environment.getExternalStoragePublicDirectory( type );
                if(
                    publicTypeDir != null
                        && publicTypeDir.exists()
                        && publicTypeDir.isDirectory()
                        && !publicTypeDir.getAbsolutePath().startsWith( extPath )
                ) {
                    dirSet.add( publicTypeDir.getAbsolutePath() );
                }
            }

            // detected removable storage
            File[] sdDirs = AppContainer.appContext.getExternalFilesDirs( null );
            // Suffix that the app's own files directory adds under a storage root, taken from the
            // first entry passing g.c against the primary path; for example, a primary path of
            // /storage/emulated/0 and an entry of /storage/emulated/0/Android/data/pkg/files give
            // /Android/data/pkg/files.
            String pathPostfix = null;

            for( File dir : sdDirs ) {
                // getExternalFilesDirs can hold null for a volume that is not currently available,
                // so such entries are skipped.
                if( dir == null ) {
                    continue;
                }
                String path = dir.getAbsolutePath();
                if( g.c( path, extPath ) ) {
                    pathPostfix = path.substring( extPath.length() );
                    break;
                }
            }

            // Cutting that suffix off every entry yields each volume's root: with the suffix
            // above, /storage/ABCD-1234/Android/data/pkg/files becomes /storage/ABCD-1234. If no
            // suffix was found, no removable roots are added.
            if( pathPostfix != null ) {
                for( File dir : sdDirs ) {
                    if( dir == null ) {
                        continue;
                    }
                    String path = dir.getAbsolutePath();

                    int i = path.lastIndexOf( pathPostfix );
                    if( i > -1 ) {
                        String startPath = path.substring( 0, i );
                        dirSet.add( new File( startPath ).getAbsolutePath() );
                    }
                }
            }

            // TreeSet iteration is sorted, so the last start path in that order is popped and
            // walked first.
            for( String path : dirSet ) {
                if( !TextUtils.isEmpty( path ) ) {
                    dirStack.push( new File( path ) );
                }
            }

            final long finish = System.nanoTime();
        }
        catch( Throwable t ) {
            AppLog.error( t );
            return false;
        }

        try {
            final long start = System.nanoTime();

            MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
            scanLoop:
            while( !dirStack.isEmpty() ) {
                File dir = dirStack.pop();

                // Directories are offered to the filter before the .nomedia check, so a folder
                // holding .nomedia can still be kept as an entry while its contents are skipped.
                if( filter.accept( dir ) ) {
                    files.add( dir );
                }

                File[] contents = dir.listFiles();
                // listFiles returns null when the path is not a readable directory, so such an
                // entry adds nothing further.
                if( contents == null ) {
                    continue;
                }

                // directories marked with .nomedia are not descended into
                for( File file : contents ) {
                    // Jumping to the next stack item abandons this whole listing, so neither the
                    // files nor the subfolders of such a directory are visited.
                    if( Objects.equals( file.getName(), ".nomedia" ) ) {
                        continue scanLoop;
                    }
                }

                if( contents.length == 0 ) {
                    continue;
                }

                for( File file : contents ) {
                    // Hidden entries are skipped whether file or folder, so hidden subtrees are
                    // never walked; the start directories themselves are not checked for being
                    // hidden.
                    if( !file.exists() || file.isHidden() ) {
                        continue;
                    }
                    else if( file.isDirectory() ) {
                        dirStack.push( file );
                    }

                    // Files go to the filter right away; subdirectories are only offered to it
                    // later, when they are popped.
                    if( file.isFile() ) {
                        if( filter.accept( file ) ) {
                            files.add( file );
                        }
                    }
                }
            }

            final long finish = System.nanoTime();
        }
        catch( Throwable t ) {
            AppLog.error( t );
            return false;
        }

        // Reached only after both phases finished without throwing.
        return filter.processFiles( files );
    }

    /**
     * FileScanFilter that keeps entries by the user's enabled types and turns the kept files into
     * device-file deep links.
     */
    public static class FileLinkBuilder implements FileScanFilter {
        private MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
        /**
         * Map from MIME types, categories and the resource/folder key to enabled flags, read once
         * when the builder is created and consulted by every accept call.
         */
        private Map<String, Boolean> enabledTypes = FileTypes.getEnabledTypes();

        @Override
        public boolean noFileTypesEnabled() {
            // Returns true only when no flag in the map is true; an empty map counts as nothing
            // enabled, so scanDeviceFiles skips the walk.
            boolean anyTypeEnabled = false;
            for( Boolean enabled : enabledTypes.values() ) {
                if( anyTypeEnabled || enabled ) {
                    anyTypeEnabled = true;
                    break;
                }
            }

            return !anyTypeEnabled;
        }

        @Override
        public boolean accept( File pathname ) {
            String ext, filetype, filecat;
            Boolean enabled;

            // A file must pass two checks: its category, derived from the normalized MIME type of
            // its extension, must map to true, with a missing entry counting as disabled; then its
            // exact MIME type must map to true as well. For example, an enabled category whose
            // MIME type is absent or false falls through to the final return false.
            if( pathname.isFile() ) {
                ext = FileTypes.getExtension( pathname );
                filetype = TextFormat.normalize( (CharSequence) mimeTypes.getMimeTypeFromExtension( ext ) );
                filecat = FileTypes.getCategory( filetype );

                enabled = enabledTypes.get( filecat );

                if( enabled == null || !enabled ) {
                    return false;
                }

                enabled = enabledTypes.get( filetype );

                if( enabled != null && enabled ) {
                    return true;
                }
            }

            // Folders are kept only when the resource/folder key is present and true.
            if( pathname.isDirectory() ) {
                return enabledTypes.containsKey( "resource/folder" ) && enabledTypes.get( "resource/folder" );
            }

            return false;
        }

        @Override
        public boolean processFiles( List<File> devFiles ) {
            try {
                final long start = System.nanoTime();

                List<Link.DeepLink> dlPool = new ArrayList<>();
                for( File devFile : devFiles ) {
                    if( devFile == null ) {
                        continue;
                    }

                    Link.DeepLink dl = LinkRepository.createFileLink( AppContainer.appContext, devFile );
                    if( dl == null ) {
                        continue;
                    }
                    dlPool.add( dl );
                }

                final long remappingDone = System.nanoTime();

                List<Link.DeepLink> linkPool = AppContainer.linkStore.getChildDeepLinks( "sesame://device-files/" );

                final long fetchExistingDone = System.nanoTime();

                List<Link> save = new ArrayList<>();
                List<Link> delete = new ArrayList<>();
                LinkMerger.merge( dlPool, linkPool, save, delete );

                // getDeviceFilesMeta creates and stores the device-files root when it is absent,
                // so the child ids below always have a record to be added to.
                Link.AppMeta systemMeta = getDeviceFilesMeta( AppContainer.appContext );
                for( Link link : save ) {
                    systemMeta.childIds.add( link.getId() );
                    AppContainer.linkStore.putLink( link );
                }
                AppContainer.linkStore.removeLinks( delete );

                final long finish = System.nanoTime();
            }
            catch( Throwable t ) {
                AppLog.error( t );
                return false;
            }

            return true;
        }
    }

    public static String toUriString( File file ) {
        return Uri.fromFile( file ).toString();
    }

    /**
     * Looks up the device-files root record and, if none is stored, creates and stores it, so
     * repeated calls return the stored record instead of making new ones.
     */
    public static Link.AppMeta getDeviceFilesMeta( Context context ) {
        Link.AppMeta deviceFileMeta = (Link.AppMeta) AppContainer.linkStore.getLink( "sesame://device-files/" );
        if( deviceFileMeta == null ) {
            deviceFileMeta = LinkRepository.createDeviceFilesMeta( context );
            AppContainer.linkStore.putLink( deviceFileMeta );
        }

        return deviceFileMeta;
    }

    /**
     * h() runs one full device scan with a fresh FileLinkBuilder; the scan's boolean result is not
     * checked, and SUCCESS is returned either way.
     */
    public static class FileScanWorker extends r {
        @Override
        public r.a_2 h() {
            FileLinkBuilder linkBuilder = new FileLinkBuilder();
            scanDeviceFiles( linkBuilder );

            return r.a_2.SUCCESS;
        }
    }
}
