package com.eltenix.analytics.internal.modues.people;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to PeopleLogic.generatePeopleEvent
final class PeopleLogicPrepareCallBacks1 extends FunctionReferenceImpl implements Function1 {
    /**
     * Adapts a boolean callback to generatePeopleEvent on the given PeopleLogic.
     */
    public PeopleLogicPrepareCallBacks1(Object obj) {
        super(1, obj, PeopleLogic.class, "generatePeopleEvent", "generatePeopleEvent(Z)V", 0);
    }

    public Object invoke(Object p1) {
        // Unboxes the argument; a non-Boolean or null argument throws instead of calling through.
        invoke(((Boolean) p1).booleanValue());
        return Unit.INSTANCE;
    }

    public final void invoke(boolean p1) {
        ((PeopleLogic) this.receiver).generatePeopleEvent(p1);
    }
}
