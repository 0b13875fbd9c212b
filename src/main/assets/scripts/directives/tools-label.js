'use strict';

angular.module('telmerelApp').directive('toolsLabel', function () {
  return {
    restrict: 'E',
    scope: { item: '=' },
    template: '<label class="tools-label">{{item.text}}</label>'
  };
});
