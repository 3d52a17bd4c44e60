/*
 * Loads blocked-data records off the UI thread for DataBlockingActivity. onPreExecute hides the
 * empty view. doInBackground fetches the records from the service and removes duplicate block
 * objects in place. onPostExecute then either shows the empty view, when the result is null or has
 * no records, or puts a new adapter on the activity's list view.
 */
package com.pelvitec.vpnui.datablocking;

import android.os.AsyncTask;
import android.view.View;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.BlockObjectInfo;

import java.util.List;

final class BlockedDataLoadTask extends AsyncTask<Object, Void, Object>
{
    final DataBlockingActivity activity;

    
    BlockedDataLoadTask(DataBlockingActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Returns null on any exception, and onPostExecute treats null the same as an empty result.
     */
    private List<BlockDataInfo> loadBlockedData()
    {
        List<BlockDataInfo> result = null;
        try {
            result = ServiceApiManager.getInstance().getBlockedData();
            
            // Remove duplicate block objects
            // A null list from the service throws here and is handled as a failure.
            for(BlockDataInfo info : result){
                List<BlockObjectInfo> list = info.getBlockObjects();
                // The size is read again on each outer pass because removals shrink the list.
                for(int i=0;i<list.size();i++){
                    BlockObjectInfo object = list.get(i);
                    // Later duplicates of the object at i are removed from the end backwards, so
                    // removing one never shifts an index the loop has yet to visit. For example,
                    // [A,B,A] becomes [A,B] when i is 0.
                    for(int j = list.size()-1;j > i;j--){
                        if(object.equals(list.get(j))){
                            list.remove(j);
                        }
                    }
                }
            }
            DataBlockingActivity.log.info("getBlockedDataInfoByNum return size:"+result.size());
        }
        catch (Exception x) {
            DataBlockingActivity.log.warnWithThrowable("Failed to getBlockedDataInfoByNum", x);
            result = null;
        }
        return result;
    }


    @Override
    protected Object doInBackground(Object[] params)
    {
        return loadBlockedData();
    }


    @Override
    protected void onPreExecute()
    {
        activity.emptyView.setVisibility(View.GONE);
    }


    @Override
    protected void onPostExecute(Object data)
    {
        // The unchecked cast holds because doInBackground only returns this list type or null.
        List<BlockDataInfo> blockedData = (List<BlockDataInfo>) data;
        if (blockedData == null || blockedData.isEmpty() == true) {
            activity.emptyView.setVisibility(View.VISIBLE);
        } else {
            BlockedDataAdapter adapter = new BlockedDataAdapter(activity, blockedData);
            activity.listView.setAdapter(adapter);
        }
        
    }

}
