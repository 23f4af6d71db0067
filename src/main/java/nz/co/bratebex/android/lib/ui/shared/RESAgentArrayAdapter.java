/*
 * Adapts a list of agents to rows of the agent_details_row layout, each row holding an
 * RESAgentDetails view. The base adapter builds a RowWrapper for a row view from the class passed
 * to it. updateRow then hands the row's agent to that view, which redraws only when the agent
 * differs from the one it already shows.
 */
package nz.co.bratebex.android.lib.ui.shared;

import android.app.Activity;
import android.view.View;

import java.util.List;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

public final class RESAgentArrayAdapter extends JSACustomArrayAdapter<RESListing.Agent, RESAgentArrayAdapter.RowWrapper>
{
    public RESAgentArrayAdapter(Activity activityContext, List<RESListing.Agent> mAgents)
    {
        super(RESAgentArrayAdapter.RowWrapper.class, activityContext, R.layout.agent_details_row, mAgents);
    }

    @Override
    protected void updateRow(RowWrapper holder, RESListing.Agent item)
    {
        holder.mAgentDetails.setAgent(item);
    }

    public static class RowWrapper extends JSACustomRowWrapper
    {
        /**
         * Looked up once when the wrapper is built, so updateRow does no view search.
         */
        private RESAgentDetails mAgentDetails;

        public RowWrapper(View base)
        {
            super(base);
            mAgentDetails = (RESAgentDetails) base.findViewById(R.id.agent_details);
        }
    }
}
