module namespace u = "urn:util";
declare variable $u:factor := 2;
declare function u:double($x as xs:integer) as xs:integer { $x * $u:factor };
