/*
 * Fragment base that records each drop target it registers with the DragController singleton, so
 * onDestroyView can unregister all of them together with the view. targets is created in onCreate,
 * so registerTarget and unregisterTarget must run after it.
 */
package com.garrobex.blackberrylauncher;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class DropTargetFragment extends BaseLazyFragment {
    protected ArrayList<DragController.DropTarget> targets;

    protected void unregisterTarget(DragController.DropTarget target){
        targets.remove(target);
        DragController.getInstance().removeTarget(target);
    }

    protected void registerTarget(DragController.DropTarget target){
        targets.add(target);
        DragController.getInstance().addTarget(target);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        targets=new ArrayList<DragController.DropTarget>();
    }

    @Override
    public void onDestroyView(){
        // Removes each target from the controller, then empties the local list.
        Iterator<DragController.DropTarget> i = targets.iterator();
        DragController.DropTarget target;
        while(i.hasNext()){
            target=i.next();
            DragController.getInstance().removeTarget(target);
        }
        targets.clear();

        super.onDestroyView();
    }
}
