/*
 * Links each intermediate stream info to the stream info it reads from. A pre-order visitor maps
 * the variables declared by each stream source, up to the variable and its positional variable, to
 * that source's stream info. When a stream source's info is intermediate, its name is looked up in
 * that map, and the two infos are linked both ways through setPrevious and addNext. The producing
 * source must therefore be reached before the intermediate one in pre-order.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AlgebraLinkStreamInfo
{

	public static void linkStreamInfo(Algebra algebra) throws XQueryException
	{
		assert(algebra != null);
		assert(algebra.getRoot() != null);
		// Only meaningful when the algebra has at least one stream source.
		assert(algebra.getNrOfStreamSources() > 0);

		XOperator root = algebra.getRoot();

		AlgebraLinkStreamInfoVisitor visitor = new AlgebraLinkStreamInfoVisitor();
		visitor.linkStreamInfo(root);
	}


	private static class AlgebraLinkStreamInfoVisitor extends AlgebraPreOrderVisitor
	{

		private Map variableToStreamInfoMapping;

		public AlgebraLinkStreamInfoVisitor() {};


		private void linkStreamInfo(XOperator root) throws XQueryException
		{
			assert(root != null);

			variableToStreamInfoMapping = new HashMap();
			root.accept(this);
		}


		public void visit(XProject operator) throws XQueryException
		{
			// Projects are expected to have no source info at this stage; their children are still
			// walked.
			assert(operator.getSourceInfo() == null);
			super.visit(operator);
		}


		public void visit(XSource operator) throws XQueryException
		{
			if((operator.getSourceInfo() != null) && operator.getSourceInfo().getSourceId().isStream())
			{
				assert(operator.getAllDeclaredVariables().size() <= 2); // variable and positional variable

				StreamInfo streamInfo = operator.getSourceInfo().getSourceId().getStreamInfo();
				if(streamInfo.isIntermediate())
				{
					// Linking happens before this source's own variables are recorded, so the
					// lookup finds only earlier sources.
					link(streamInfo);
				}

				Iterator it = operator.getAllDeclaredVariables().iterator();
				while(it.hasNext())
				{
					String variable = (String) it.next();
					variableToStreamInfoMapping.put(variable, streamInfo);
				}
			}
		}

	
		private void link(StreamInfo streamInfo)
		{
			assert(streamInfo != null);
			assert(streamInfo.isIntermediate());
			assert(streamInfo.getName() != null);
			assert(streamInfo.isExtVar());
			assert(variableToStreamInfoMapping.isEmpty() == false);

			// The name of an intermediate stream is the external variable it reads, which an
			// earlier stream source must have declared.
			String variable = streamInfo.getName();

			StreamInfo previous = (StreamInfo) variableToStreamInfoMapping.get(variable);
			assert(previous != null);
			streamInfo.setPrevious(previous);;
			previous.addNext(streamInfo);
		}


	}
}
