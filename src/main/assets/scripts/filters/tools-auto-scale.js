'use strict';

// Formats a value with its unit, moving the metric units g, l and m to the prefix that keeps
// the number between 1 and 1000: 0.5 l gives "500 ml", 2450 g gives "2.45 kg".
angular.module('telmerelApp').filter('toolsAutoScale', ['$filter', function ($filter) {
  var scalable = ['g', 'l', 'm'];

  return function (value, unit, decimals) {
    var text, prefix = '';
    if (scalable.indexOf(unit) >= 0 && isFinite(value) && value !== null && value !== '' && Number(value) !== 0) {
      value = Number(value);
      if (Math.abs(value) >= 1000) {
        value = value / 1000;
        prefix = 'k';
      } else if (Math.abs(value) < 1) {
        value = value * 1000;
        prefix = 'm';
      }
    }
    text = $filter('toolsValue')(value, decimals);
    return text && unit ? text + ' ' + prefix + unit : text;
  };
}]);
