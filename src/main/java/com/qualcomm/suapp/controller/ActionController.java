package com.qualcomm.suapp.controller;

import com.qualcomm.triage.chipset.model.Issue;
import com.qualcomm.triage.chipset.model.UIElement;

import java.util.List;

public class ActionController
{

    private CommandClickListener mCommandClickListener;
    private static ActionController mActionController;

    /**
     * There is a single receiver for command requests raised from an issue.
     */
    public interface CommandClickListener
    {
        /**
         * Interface called when a command must be executed.
         * @param issue The current Issue to deal with.
         * @param interactiveCommandList The list of commands.
         */
        void onCommandClick(Issue issue, List<UIElement> interactiveCommandList);
    }

    /**
     * Use this method to obtain an instance to this class
     * 
     * @param listenerContext The object that this call is made from.
     * @return the ActionController instance.
     */
    public static ActionController getInstance(CommandClickListener listenerContext)
    {
        // The listener is fixed by the first call. Arguments passed on later calls are ignored.
        if (mActionController == null)
        {
            mActionController = new ActionController(listenerContext);
        }
        return mActionController;
    }

    private ActionController(CommandClickListener commandClickListener) {
        mCommandClickListener = commandClickListener;
    }

    /**
     * The informed issue is notified to its listeners
     * 
     * @param issue The current Issue to deal with.
     * @param interactiveCommandList The list of commands.
     */
    public void notifyActionList(Issue issue, List<UIElement> interactiveCommandList) {
        // Without a listener the notification is dropped silently.
        if (mCommandClickListener != null)
        {
            mCommandClickListener.onCommandClick(issue, interactiveCommandList);
        }
    }
}
