// Stand-in for Health Connect's data store, another app's system service that does not run here.
// Under Robolectric it registers a "healthconnect" service that answers the real connect-client's
// record reads from the records it holds, and grants the app the health permissions it is given,
// as the package manager reports them.
package nl.ralbetra.fitnova.stubs

import android.content.Context
import android.content.pm.PackageInfo
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.IReadRecordsResponseCallback
import android.health.connect.aidl.ReadRecordsRequestParcel
import android.health.connect.aidl.ReadRecordsResponseParcel
import android.health.connect.aidl.RecordsParcel
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.os.Binder
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class HealthConnectStandIn(private val context: Context) {
    private val records = mutableListOf<Record>()

    fun add(vararg record: Record) {
        records += record
    }

    /** Makes Health Connect available to the app, with these health permissions granted. */
    fun install(granted: Collection<String>) {
        val binder = Binder()
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IHealthConnectService::class.java)) { _, method, args ->
            when (method.name) {
                "readRecords" -> read(args[1] as ReadRecordsRequestParcel, args[2] as IReadRecordsResponseCallback)
                "asBinder" -> binder
                else -> throw UnsupportedOperationException("${method.name} is not part of the stand-in")
            }
        } as IHealthConnectService
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, service)

        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        info.requestedPermissions = (info.requestedPermissions.orEmpty().toList() + granted).distinct().toTypedArray()
        info.requestedPermissionsFlags = info.requestedPermissions!!
            .map { if (it in granted) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0 }
            .toIntArray()
    }

    private fun read(request: ReadRecordsRequestParcel, callback: IReadRecordsResponseCallback) {
        val matching = synchronized(records) {
            records.filter { it.recordType == request.recordType && inRange(it, request.startTime, request.endTime) }
        }
        // -1: no further page.
        callback.onResult(ReadRecordsResponseParcel(RecordsParcel(matching.map { it.toRecordInternal() }), -1))
    }

    private fun inRange(record: Record, start: Long, end: Long): Boolean = when (record) {
        is IntervalRecord -> record.startTime.toEpochMilli() < end && record.endTime.toEpochMilli() > start
        is InstantRecord -> record.time.toEpochMilli() in start until end
        else -> false
    }
}
