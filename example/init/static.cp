checkpoint(T+1) :- occurs(A,T).
