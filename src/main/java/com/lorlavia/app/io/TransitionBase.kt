/*
 * Declares an empty abstract base class that ActivityTransitionRegistrar extends.
 */
package com.lorlavia.app.io

abstract class TransitionBase
