/*
 * Wraps a PeopleLogic instance as a one-argument function; calling it runs that instance's
 * generatePeopleEvent with the given flag.
 */
package com.eltenix.analytics.internal.modues.people;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to PeopleLogic.generatePeopleEvent
final class PeopleEventGenerator extends FunctionReferenceImpl implements Function1 {
    public PeopleEventGenerator(Object peopleLogic) {
        super(1, peopleLogic, PeopleLogic.class, "generatePeopleEvent", "generatePeopleEvent(Z)V", 0);
    }

    public Object invoke(Object isForce) {
        // The generic entry casts its argument to Boolean, so any other type throws
        // ClassCastException, and returns Unit because the function has no result.
        invoke(((Boolean) isForce).booleanValue());
        return Unit.INSTANCE;
    }

    public final void invoke(boolean isForce) {
        ((PeopleLogic) this.receiver).generatePeopleEvent(isForce);
    }
}
