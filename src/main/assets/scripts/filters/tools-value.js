'use strict';

// Rounds a number to the given decimals (2 by default) without trailing zeros; anything that
// is not a finite number shows as ''. For example 2.4500 gives "2.45".
angular.module('telmerelApp').filter('toolsValue', function () {
  return function (value, decimals) {
    var number = Number(value);
    if (value === null || value === undefined || value === '' || !isFinite(number)) {
      return '';
    }
    return String(Number(number.toFixed(decimals === undefined ? 2 : decimals)));
  };
});
