module namespace m = "urn:math";
declare variable $m:pi := 3;
