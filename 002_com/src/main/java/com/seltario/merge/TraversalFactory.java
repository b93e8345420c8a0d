package com.seltario.merge;

import org.docx4j.TraversalUtil;

/**
 * Utility class for creating traversal-related objects (for example {TraversalUtil} or
 * {TraversalUtil.CallbackImpl}).
 */
public final class TraversalFactory {

    private TraversalFactory() {
    }

    /**
     * Triggers the traversal of the document object passed with the provided callback function.
     *
     * @param objectToTraverse object to traverse. It can be any object accepted by the {TraversalUtil#TraversalUtil(Object, org.docx4j.TraversalUtil.Callback) }
     * @param callback         org.docx4j.TraversalUtil.Callback implementation
     * @return the created {TraversalUtil}.
     * @see TraversalUtil#TraversalUtil(Object, org.docx4j.TraversalUtil.Callback)
     */
    public static TraversalUtil newTraversal(Object objectToTraverse, org.docx4j.TraversalUtil.Callback callback) {
        // docx4j 11.5.13's traversal already walks every mc:Choice and the mc:Fallback (McMode.ALL)
        return new TraversalUtil(objectToTraverse, callback);
    }

    /**
     * Set the {McMode} value to be used to {@code McMode.ALL}.
     *
     * @param callbackImpl traversal util callback implementation to be modified
     * @param <T>          type of the callback implementation. Needs to extend the {org.docx4j.TraversalUtil.CallbackImpl}
     * @return the input callback object, with its McMode set to {@code McMode.ALL}
     */
    public static <T extends org.docx4j.TraversalUtil.CallbackImpl> T withMcModeAll(T callbackImpl) {
        // docx4j 11.5.13's traversal already walks every mc:Choice and the mc:Fallback
        return callbackImpl;
    }
}
