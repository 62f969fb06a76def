package com.android.settings.applications.dualapps;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.android.settings.dualapps.ParallelService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the vendor system's dual-apps service (com.android.settings, BBParallelService),
 * which only vendor firmware has. Every launchable app may be cloned; the packages it is asked to
 * clone are kept and reported back as installed clones. Nothing is really cloned.
 */
public class BBParallelService extends Service {
    private final Set<String> clonedPackages = new LinkedHashSet<>();

    private final ParallelService.ParallelServiceStub binder = new ParallelService.ParallelServiceStub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public List<String> getPackageNames() {
            List<String> names = new ArrayList<>();
            Intent launchable = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo info : getPackageManager().queryIntentActivities(launchable, 0)) {
                if (!names.contains(info.activityInfo.packageName)) {
                    names.add(info.activityInfo.packageName);
                }
            }
            return names;
        }

        @Override
        public void addPackage(String packageName) {
            synchronized (clonedPackages) {
                clonedPackages.add(packageName);
            }
        }

        @Override
        public void setPackageEnabled(String packageName, boolean enabled) {
            synchronized (clonedPackages) {
                if (enabled) {
                    clonedPackages.add(packageName);
                } else {
                    clonedPackages.remove(packageName);
                }
            }
        }

        @Override
        public List<PackageInfo> getPackageInfos() {
            List<PackageInfo> infos = new ArrayList<>();
            synchronized (clonedPackages) {
                for (String packageName : clonedPackages) {
                    PackageInfo info = new PackageInfo();
                    info.packageName = packageName;
                    infos.add(info);
                }
            }
            return infos;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
