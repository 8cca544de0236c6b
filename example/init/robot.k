% a move takes the robot from X to Y, unless it fails
time(0..3).
{ failed(T) } :- occurs(A,T).
moved(T) :- occurs(move(X,Y),T), holds(at(X),T), not failed(T).
holds(at(Y),T+1) :- occurs(move(X,Y),T), holds(at(X),T), not failed(T).
holds(F,T+1) :- holds(F,T), time(T+1), not moved(T).
