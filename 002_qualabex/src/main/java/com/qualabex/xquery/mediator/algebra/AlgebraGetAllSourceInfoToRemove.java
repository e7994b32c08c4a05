package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;

/**
 * Class <code>AlgebraGetAllSourceInfoToRemove</code> collects the file source infos
 * of an algebra that no longer refer to a file.
 * <p>
 */
public class AlgebraGetAllSourceInfoToRemove
{
    /**
     * Returns all the <code>SourceInfo</code>s from an algebra
     * that refer to a file while the resolved source id does not.
     *
     * @param   algebra algebra to consider
     * @return  list of <code>SourceInfo</code>s to remove
     * @throws  XQueryException an error condition has been raised
     */
    public static ArrayList getAllSourceInfoToRemove(Algebra algebra) throws XQueryException
    {
        assert  algebra != null;
        assert  algebra.getRoot() != null;

        // The algebra type must not be 3. The prepare context must hold more than one algebra, and
        // getXMLStream must be true.
        assert  algebra.getType() != Algebra.TYPE_VIEW;

        assert  algebra.getAlgebraPrepareContext() != null;
        assert  algebra.getAlgebraPrepareContext().getNrOfAlgebras() > 1;
        assert  algebra.getAlgebraPrepareContext().getXMLStream();

        // The prepare context is passed on so that source ids can be resolved against it.
        AlgebraPrepareContext apc = algebra.getAlgebraPrepareContext();

        AlgebraGetAllSourceInfoToRemoveVisitor agasitrv =
            new AlgebraGetAllSourceInfoToRemoveVisitor();

        return  agasitrv.getAllSourceInfoToRemove(algebra, apc);
    }

    //
    // Private class
    //
    private static class AlgebraGetAllSourceInfoToRemoveVisitor
        extends AlgebraPreOrderVisitor
    {
        private AlgebraPrepareContext  algebraPrepareContext;
        private ArrayList              allSourceInfoToRemove;

        private ArrayList getAllSourceInfoToRemove(Algebra algebra,
                                                   AlgebraPrepareContext algebraPrepareContext)
            throws XQueryException
        {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getType() != Algebra.TYPE_VIEW;

            XOperator root = algebra.getRoot();
            allSourceInfoToRemove = new ArrayList();

            this.algebraPrepareContext = algebraPrepareContext;
            root.accept(this);

            return  allSourceInfoToRemove;
        }

        public void visit(XFunction operator) throws XQueryException
        {
            // Only XFunction operators are examined, and their children are not traversed. A
            // source info is listed when its own id is a file but the id resolved through the
            // prepare context is not. A missing source info is skipped.
            SourceInfo  sourceInfo = operator.getSourceInfo();
            if (sourceInfo != null && sourceInfo.getSourceId().isFile())
            {
                SourceId    sourceId = AlgebraUtil.getSourceId(operator, algebraPrepareContext);
                if (!sourceId.isFile())
                {
                    allSourceInfoToRemove.add(sourceInfo);
                }
            }
        }
    }
}
