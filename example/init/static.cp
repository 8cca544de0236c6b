% the state after each step of the plan is relevant
checkpoint(T+1) :- occurs(A,T).
